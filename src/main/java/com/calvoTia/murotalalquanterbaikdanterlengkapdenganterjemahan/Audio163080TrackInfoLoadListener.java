/*
 * Takes a loaded TrackInfo for the captured item, closes dialog 3, fills the owner's trackInfo
 * fields and opens dialog 2; the title and description always come from the item, never from the
 * info.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163080TrackInfoLoadListener implements TrackInfoListener {
	final Audio163080 owner;
	final AudioItem item;
	Audio163080TrackInfoLoadListener(final Audio163080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// dialog 3 is the wait dialog, dialog 2 the track info dialog
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year emptied rather than kept
		// from an earlier track.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
