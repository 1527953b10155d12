package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Listener for the metadata request of a track.
 */
final class Audio162577MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162577 owner;
	final AudioItem item;

	Audio162577MetadataDownloadListener(Audio162577 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String url, final int errorType) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the url on the owner; all other types are dropped.
		switch (errorType) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			owner.lastHtml = url;
			break;
		default:
			break;
    }
	}
}
