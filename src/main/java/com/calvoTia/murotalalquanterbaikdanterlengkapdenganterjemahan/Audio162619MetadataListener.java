/*
 * Receives the outcome of a metadata fetch for one AudioItem on behalf of an Audio162619. A
 * successful result goes to the owner's track info dialog, and two kinds of error record the
 * failing url on the owner.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162619MetadataListener
implements MetadataFetchTask.DownloadListener {
	private final AudioItem item;
	private final Audio162619 owner;
	Audio162619MetadataListener(Audio162619 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in owner.lastBadHtml. All other codes
		// are ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		owner.showTrackInfoDialog(item, trackmetadata);
	}
}
