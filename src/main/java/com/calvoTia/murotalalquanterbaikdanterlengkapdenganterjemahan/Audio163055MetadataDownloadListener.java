/*
 * On success it calls onTrackInfoLoaded with the item and the metadata. The HTTP and bad-page
 * errors store the url.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the metadata result for one AudioItem and passes it to the owning Audio163055.
 */
final class Audio163055MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163055 audio;
	final AudioItem item;

	Audio163055MetadataDownloadListener(Audio163055 audio, AudioItem item) {
		this.audio = audio; this.item = item; }

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) { this.audio.onTrackInfoLoaded(this.item, metadata); }

	@Override
	public final void onError(String url, int errorCode) {
		// Any other code takes default and leaves lastBadHtml as it was.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			this.audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
