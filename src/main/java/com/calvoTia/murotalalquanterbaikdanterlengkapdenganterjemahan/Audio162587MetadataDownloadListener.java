/*
 * Passes metadata-fetch callbacks for one AudioItem back to Audio162587. A loaded TrackMetadata
 * goes to showTrackInfo with the item bound at construction, while onError only records the
 * reported url for two codes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162587MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162587 owner;
	final AudioItem item;

	Audio162587MetadataDownloadListener(Audio162587 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP store the message as lastStatusHtml. All other codes are ignored.
		switch (code) {
		default:
			break;
		case MetadataFetchTask.ERROR_BAD_PAGE:
		case MetadataFetchTask.ERROR_HTTP:
			owner.lastStatusHtml = url;
		}
	}
}
