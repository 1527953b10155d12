/*
 * Fills the owner's track-info fields from the item alone and opens dialog 2, after closing dialog
 * 3 and clearing the owner's task and pending item. Artist, album, year and shoutcast are set
 * blank and the scroll offset goes back to 0.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162622ShowTrackInfoRunnable implements Runnable {
	final Audio162622 owner;
	final AudioItem	item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio162622ShowTrackInfoRunnable(Audio162622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
