package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162557$16 implements MetadataFetchTask.DownloadListener {
	final Audio162557 this$0;
	final AudioItem item;

	Audio162557$16(Audio162557 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		this.this$0.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Only codes -3 and -1 keep the message. Every other error is dropped without any change
		// to the screen.
		switch (responseCode) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = message;
		}
	}

}
