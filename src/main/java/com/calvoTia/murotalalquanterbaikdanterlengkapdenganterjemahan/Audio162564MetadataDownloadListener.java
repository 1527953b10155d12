/*
 * Links a metadata fetch for one item to Audio162564: a loaded result goes to showTrackInfo with
 * that item, and a failure may leave its url on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162564MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	Audio162564MetadataDownloadListener(Audio162564 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// ERROR_HTTP and ERROR_BAD_PAGE keep the failure url as lastTrackInfoHtml. All other codes are
		// ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			outer.lastTrackInfoHtml = url;
			break;
		default:
			break;
		}
	}

	/**
	 * Both fields are final and set only in the constructor, so each listener stays bound to one
	 * item.
	 */
	final Audio162564 outer;
	final AudioItem item;
}
