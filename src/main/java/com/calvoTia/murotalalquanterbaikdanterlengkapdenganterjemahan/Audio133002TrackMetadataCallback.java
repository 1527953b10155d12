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
		// Only error codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
};
