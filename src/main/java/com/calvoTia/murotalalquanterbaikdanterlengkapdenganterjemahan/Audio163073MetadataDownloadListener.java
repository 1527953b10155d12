package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163073MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio163073 outer;
	final AudioItem item;
	
	Audio163073MetadataDownloadListener(Audio163073 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfoAsync(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadUrl. Every other code is ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			outer.lastBadUrl = url;
			break;
		default: //do nothing
		}
	}

}
