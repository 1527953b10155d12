/*
 * Shows Audio163077's dialog 2 for an item without TrackInfo. Dialog 3 is removed and
 * trackInfoTask and pendingTrackInfoItem are cleared. Artist, album, year and shoutcast are set to
 * empty strings beside the item's title and description.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163077ShowTrackInfoRunnable implements Runnable {
	final Audio163077 owner;
	final AudioItem item;
	Audio163077ShowTrackInfoRunnable(Audio163077 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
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
