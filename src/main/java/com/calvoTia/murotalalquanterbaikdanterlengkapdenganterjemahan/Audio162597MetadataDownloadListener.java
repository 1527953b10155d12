package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162597MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162597 activity;
	final      AudioItem      item;
	
	Audio162597MetadataDownloadListener(Audio162597 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String html, int resultCode) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the downloaded html in lastHtml; other codes ignore it.
		switch (resultCode) {
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_HTTP:
				this.activity.lastHtml = html;
				return;
		}
	}
}
