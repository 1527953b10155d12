package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio163073 outer;
	final AudioItem item;
	
	MetadataDownloadListener(Audio163073 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.setNowPlayingMetadata(item, metadata);
	}

	@Override
	public final void onMetadataError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default: //do nothing
		}
	}

}
