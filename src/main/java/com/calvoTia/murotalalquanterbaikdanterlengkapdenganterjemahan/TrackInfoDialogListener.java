package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Track info listener displays read metadata or description in alert dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
	/** owner. */
	final Audio163056 owner;
	
	/** audio item. */
	final AudioItem item;

	/**
	 * @param audio activity
	 * @param audioItem audio item
	 */
	TrackInfoDialogListener(final Audio163056 audio,
			final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// All fields are set before updateInfoDialogString, which builds the dialog text from
		// them.
		owner.removeDialog(3);
		owner.closeTrackInfoDialog();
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
		owner.updateInfoDialogString();
		owner.showingTrackInfo = true;
		owner.closeAlertDialog();
		owner.showDialog(2);
	}
}
