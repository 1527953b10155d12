package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Track info listener displays read metadata or description in alert dialog.
 */
final class Audio163056TrackInfoDialogListener implements TrackInfoListener {
	/** owner. */
	final Audio163056 owner;
	
	/** audio item. */
	final AudioItem item;

	/**
	 * @param audio activity
	 * @param audioItem audio item
	 */
	Audio163056TrackInfoDialogListener(final Audio163056 audio,
			final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// All fields are set before dialog 2 is shown, which builds its text from them.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, these are blanked so values from an earlier track do not appear.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingInfoItem = null;
		owner.showDialog(2);
	}
}
