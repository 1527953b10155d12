package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Anonymous TrackInfoListener that handles the show-track-info action.
 */
final class Audio162577TrackInfoListener implements TrackInfoListener {
	final Audio162577 owner;
	final AudioItem item;

	Audio162577TrackInfoListener(Audio162577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks the artist, album and year, so values from an earlier track are
		// not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		// The pending item is cleared after the fields and the flag are set, unlike the Runnable
		// variant, which clears it right after the task.
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
