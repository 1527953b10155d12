package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Displays the item's title and description in the track info dialog.
 */
final class Audio163056TrackInfoFallbackTask implements Runnable {
	/** owner. */
	final Audio163056 owner;
	
	/** audio item. */
	final AudioItem item;

	/**
	 * @param audio owner
	 * @param audioItem audio item
	 */
	Audio163056TrackInfoFallbackTask(final Audio163056 audio, final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same sequence as the dialog listener, but only the item's own title and description are
		// used; every other field is blanked before the dialog is shown.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingInfoItem = null;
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
