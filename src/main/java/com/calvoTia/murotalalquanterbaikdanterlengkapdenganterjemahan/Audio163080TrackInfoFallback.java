/*
 * Opens dialog 2 for the item without loaded metadata: the title and description come from the
 * item, while artist, album, year and shoutcast are emptied so no earlier track's values remain.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163080TrackInfoFallback implements Runnable { 
	final Audio163080 owner;
	final AudioItem item;
	Audio163080TrackInfoFallback(final Audio163080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// dialog 3 is the wait dialog, dialog 2 the track info dialog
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
}
