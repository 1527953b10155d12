package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata to the archive and records the message for some error codes.
 */
final class Audio163085MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio163085 archive;
	final AudioItem item;

	Audio163085MetadataDownloadListener(Audio163085 archive, AudioItem item) {
		this.archive = archive;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		archive.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP store the message. The fall-through into default just ends the
		// switch, and other codes are ignored.
		switch (code) {
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_HTTP:
				archive.lastErrorHtml = url;
			default:
				break;
		}
	}
}
