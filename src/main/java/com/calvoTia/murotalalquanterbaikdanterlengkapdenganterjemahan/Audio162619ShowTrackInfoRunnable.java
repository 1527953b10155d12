/*
 * Shows track info for an item from its own title and description alone. It removes dialog 3,
 * clears the pending loader and item, blanks the artist, album, year and shoutcast fields, and
 * then opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162619ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio162619 owner;
	Audio162619ShowTrackInfoRunnable(Audio162619 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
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
}
