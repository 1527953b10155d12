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
		// Only result codes -1 and -3 keep the downloaded html in lastHtml; other codes ignore it.
		switch (resultCode) {
			case -1:
			case -3:
				this.activity.lastHtml = html;
				return;
		}
	}
}
