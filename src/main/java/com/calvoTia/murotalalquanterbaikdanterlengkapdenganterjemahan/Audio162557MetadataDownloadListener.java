package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162557MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162557 activity;
	final AudioItem item;

	Audio162557MetadataDownloadListener(Audio162557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		this.activity.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the url. Every other error is dropped without any change
		// to the screen.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			this.activity.lastBadHtml = url;
		}
	}

}
