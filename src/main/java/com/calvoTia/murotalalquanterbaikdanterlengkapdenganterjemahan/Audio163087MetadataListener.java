/*
 * Passes track metadata fetched for one AudioItem to Audio163087, and on an HTTP or bad-page error
 * saves the failing URL in metadataErrorMessage; other error codes are ignored.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163087MetadataListener implements MetadataFetchTask.DownloadListener {

	final Audio163087 audio;
	final AudioItem item;

	Audio163087MetadataListener(Audio163087 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.onTrackMetadataDownloaded(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errCode) {
		// Only these error codes keep the message
		switch (errCode) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			audio.metadataErrorMessage = url;
			break;

		default:
			break;
		}
	}

}
