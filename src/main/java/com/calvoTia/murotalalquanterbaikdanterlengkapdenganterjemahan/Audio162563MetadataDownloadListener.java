/*
 * Links a metadata fetch for one item to Audio162563: a loaded result goes to showTrackInfo, and a
 * failure may leave its url on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162563MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162563 audio;
	final AudioItem item;

	Audio162563MetadataDownloadListener(Audio162563 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		// The item passed along is the one given at construction, not one taken from the result.
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the url in lastErrorHtml. Other codes are ignored.
		switch (code) {
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_HTTP:
				audio.lastErrorHtml = url;
				break;
			default:
		}
	}
}
