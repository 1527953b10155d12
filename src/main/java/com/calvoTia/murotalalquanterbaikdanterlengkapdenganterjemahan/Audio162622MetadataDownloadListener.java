/*
 * Relays a metadata fetch for one track to its owning screen: loaded metadata goes to
 * showTrackMetadata with the item, and an HTTP or bad-page error stores the url argument in
 * lastFailedHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162622MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162622 owner;
	final AudioItem	item;

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
			{
				owner.lastFailedHtml = url;
				break;
			}
			default:
				// Other error codes leave lastFailedHtml unchanged.
				break;
		}
	}

	Audio162622MetadataDownloadListener(Audio162622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata result) {
		owner.showTrackMetadata(item, result);
	}
}
