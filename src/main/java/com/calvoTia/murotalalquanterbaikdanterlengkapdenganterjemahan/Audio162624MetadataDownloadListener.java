package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162624MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162624 audio;
	final AudioItem item;
	
	Audio162624MetadataDownloadListener(Audio162624 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Only ERROR_HTTP and ERROR_BAD_PAGE keep the returned HTML in lastHtml. Other codes leave it unchanged.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			audio.lastHtml = url;
			break;
		default:
			break;
		}
	}

}
