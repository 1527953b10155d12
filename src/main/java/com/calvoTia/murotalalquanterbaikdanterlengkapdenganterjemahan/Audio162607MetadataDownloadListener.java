/*
 * Metadata callback for one item: success passes the item and metadata to owner.showTrackInfo, and
 * onError may record the url argument in owner.lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162607MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162607 owner;
	final AudioItem item;
	
	Audio162607MetadataDownloadListener(Audio162607 owner, AudioItem item) {
	    this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
	}

	@Override
    public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the HTML in owner.lastBadHtml; other statuses discard it.
		switch (code) {
        case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
	        // Each such error overwrites the previous value, so only the most recent url stays.
	        owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
