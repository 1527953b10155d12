/*
 * Shows dialog 2 for one AudioItem on Audio162587 from only its title and description: it removes
 * dialog 3, clears metadataTask and pendingItem, empties artist, album, year and shoutcast, and
 * resets the scroll to 0.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162587ShowTrackInfoRunnable implements Runnable {
	final Audio162587 owner;
	final AudioItem item;

	Audio162587ShowTrackInfoRunnable(Audio162587 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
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
