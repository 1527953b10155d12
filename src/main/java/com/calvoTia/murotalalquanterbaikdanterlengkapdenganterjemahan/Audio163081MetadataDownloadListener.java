package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163081MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163081 activity;
	final AudioItem item;

	Audio163081MetadataDownloadListener(Audio163081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	/**
	 * Only ERROR_HTTP and ERROR_BAD_PAGE keep the error HTML. They deliberately fall through into empty cases,
	 * and -2 and any other code are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		switch(code) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				this.activity.lastErrorHtml = url;
			case MetadataFetchTask.ERROR_NO_PAGE:
			default:
		}
	}
}
