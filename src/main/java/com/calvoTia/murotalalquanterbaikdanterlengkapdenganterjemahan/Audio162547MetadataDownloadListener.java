package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows fetched metadata for the item; on error, only ERROR_HTTP and ERROR_BAD_PAGE keep the url on the
 * activity.
 */
final class Audio162547MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
	final Audio162547 audio;

	Audio162547MetadataDownloadListener(final Audio162547 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int code) {
	 	switch(code) {
	 	case MetadataFetchTask.ERROR_HTTP:
	 		// fall through
	 	case MetadataFetchTask.ERROR_BAD_PAGE:
	 		audio.lastBad7Html = url;
	 		break;
	 	default:
	 		break;
	 	}
	}
}
