package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Forwards loaded metadata to the activity.
 */
final class Audio163078MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163078 audio;
	final AudioItem item;

	Audio163078MetadataDownloadListener(Audio163078 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE record the URL in lastHtml; all other codes are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			audio.lastHtml = url;
			break;
		}
	}
	
}
