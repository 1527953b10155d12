package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163080MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163080 owner;
	final AudioItem item;
	Audio163080MetadataDownloadListener(final Audio163080 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(final TrackMetadata tm) {
		owner.showTrackInfo(item, tm);
	}
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the url on the owner; every other failure
		// is ignored.
		switch (code) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
