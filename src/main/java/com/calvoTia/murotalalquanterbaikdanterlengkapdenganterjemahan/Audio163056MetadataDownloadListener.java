package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener for {@link MetadataFetchTask}.
 */
final class Audio163056MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	/** owner. */
	final Audio163056 owner;

	/** audio item. */
	final AudioItem item;

	/**
	 * @param audio owner
	 * @param audioItem audio item
	 */
	Audio163056MetadataDownloadListener(final Audio163056 audio,
			final AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(final String message, final int statusCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
		switch(statusCode) {
		case -3:
		case -1:
			// keep the message for diagnostics
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
