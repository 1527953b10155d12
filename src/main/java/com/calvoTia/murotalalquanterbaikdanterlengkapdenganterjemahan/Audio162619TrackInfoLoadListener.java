/*
 * Listener for one activity and item that receives a TrackInfo result. It drops the loader
 * reference, fills the track-info fields from the item and the result, clears the pending item,
 * and then opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162619TrackInfoLoadListener
implements TrackInfoListener {

    private final Audio162619 owner;
	private final AudioItem item;
	Audio162619TrackInfoLoadListener(Audio162619 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;

		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that an earlier track's values are not
		// kept.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
