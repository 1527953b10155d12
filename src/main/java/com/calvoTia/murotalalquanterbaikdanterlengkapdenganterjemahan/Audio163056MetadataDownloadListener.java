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
	public final void onError(final String url, final int code) {
		switch(code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			// keep the url for diagnostics
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
