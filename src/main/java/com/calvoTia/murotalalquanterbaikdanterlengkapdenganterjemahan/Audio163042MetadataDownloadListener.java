/*
 * Each instance is tied to one item and one activity, and both the loaded path and the error path
 * write only into that activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands downloaded metadata for audioItem back to Audio163042.
 */
final class Audio163042MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	Audio163042MetadataDownloadListener(Audio163042 audio, AudioItem audioItem) {
		activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only HTTP and bad-page errors store the url in lastBadHtml. Every other code leaves it
		// as it was.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			activity.lastBadHtml = url;
			break;

		default:
			break;
		}
	}

	private final Audio163042 activity;
	private final AudioItem audioItem;
}
