package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163077MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163077 owner;
	final AudioItem item;
	Audio163077MetadataDownloadListener(Audio163077 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfoAsync(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the returned HTML on the owner. Other codes are ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			owner.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
