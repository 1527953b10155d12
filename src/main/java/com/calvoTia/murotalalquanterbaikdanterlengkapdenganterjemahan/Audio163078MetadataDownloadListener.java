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
	public final void onError(String url, int responseCode) {
		// Only response codes -3 and -1 record the URL in lastHtml; all other codes are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastHtml = url;
			break;
		}
	}
	
}
