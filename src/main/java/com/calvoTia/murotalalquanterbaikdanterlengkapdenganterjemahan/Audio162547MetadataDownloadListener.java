package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows fetched metadata for the item; on error, only statuses -3 and -1 keep the url on the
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
	public final void onError(final String url, final int status) {
	 	switch(status) {
	 	case -3:
	 		// fall through
	 	case -1:
	 		audio.lastBad7Html = url;
	 		break;
	 	default:
	 		break;
	 	}
	}
}
