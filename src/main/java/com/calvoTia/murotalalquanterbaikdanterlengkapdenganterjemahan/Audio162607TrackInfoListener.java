/*
 * Clears metadataTask and pendingTrackItem once the lookup for one item ends. It then fills the
 * owner's title, artist, album, year, stream and description fields and resets the scroll before
 * opening dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the track info dialog after loading completes.
 */
final class Audio162607TrackInfoListener implements TrackInfoListener {

	final Audio162607 owner; final AudioItem item;

	Audio162607TrackInfoListener(final Audio162607 owner, AudioItem item) { this.owner = owner; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null result gives empty strings for the three result fields.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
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
