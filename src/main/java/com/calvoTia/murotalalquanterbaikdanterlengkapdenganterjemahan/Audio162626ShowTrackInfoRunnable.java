/*
 * Fills an Audio162626 screen's info fields from only the item's title and description, then opens
 * dialog 2 after closing dialog 3.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162626ShowTrackInfoRunnable implements Runnable {

	private final Audio162626 owner;
	private final AudioItem item;

    Audio162626ShowTrackInfoRunnable(Audio162626 activity, AudioItem item) {
        this.owner = activity;
		this.item = item;
    }

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and notes are set empty, so nothing from an earlier track remains.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
