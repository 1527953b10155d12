package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata on to the owner's showTrackInfo.
 */
final class Audio162604MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio162604 owner;
	final AudioItem item;

	Audio162604MetadataDownloadListener(final Audio162604 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE record the URL in lastBadHtml; other codes are ignored.
		switch (code) {

		case MetadataFetchTask.ERROR_HTTP:
			this.owner.lastBadHtml = url;
			break;

		case MetadataFetchTask.ERROR_BAD_PAGE:
			this.owner.lastBadHtml = url;
			break;
		}
	}
}
