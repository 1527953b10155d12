package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Sends loaded metadata to the outer screen. Only ERROR_HTTP and ERROR_BAD_PAGE record the message; all
 * other codes are ignored.
 */
final class Audio163064MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163064 outer;
	final AudioItem item;

	Audio163064MetadataDownloadListener(Audio163064 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		outer.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
