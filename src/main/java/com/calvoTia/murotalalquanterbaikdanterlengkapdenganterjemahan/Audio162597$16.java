package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162597$16 implements MetadataFetchTask.DownloadListener {
	final Audio162597 this$0;
	final      AudioItem      item;
	
	Audio162597$16(Audio162597 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String html, int resultCode) {
		// Only result codes -1 and -3 keep the downloaded html in lastHtml; other codes ignore it.
		switch (resultCode) {
			case -1:
			case -3:
				this.this$0.lastHtml = html;
				return;
		}
	}
}
