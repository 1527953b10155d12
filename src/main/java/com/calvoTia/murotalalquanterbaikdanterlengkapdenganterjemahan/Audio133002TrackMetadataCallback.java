package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes track metadata for an audio item on to the activity and remembers
 * the URL of some failed lookups.
 */
final class Audio133002TrackMetadataCallback implements MetadataFetchTask.DownloadListener {
    final Audio133002 activity;
    final AudioItem item;
    
	Audio133002TrackMetadataCallback(Audio133002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url,
										 final int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE record the URL in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				activity.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
};
