package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162595$16 implements MetadataFetchTask.DownloadListener {

	final Audio162595 outer;
	final AudioItem val$audioItem;

	Audio162595$16(Audio162595 audio, AudioItem item) {
		outer = audio;
		val$audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(val$audioItem, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Codes -3 and -1 store the html. Every other code is ignored.
		switch (code) {
		case -3:
		case -1:	outer.lastBadHtml = html; 
		}
	}
}
