/*
 * Listener for a metadata download tied to one AudioItem. A result is passed with that item to
 * Audio162592.showTrackInfo, and failures never call it.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162592MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162592 activity;
	final AudioItem item;
	
	Audio162592MetadataDownloadListener(Audio162592 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadataResult) {
		activity.showTrackInfo(item, metadataResult);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE update lastBad7Html. Every other code is ignored.
		switch (code) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE: {
				// Each matching failure overwrites the earlier value, so only the latest failing
				// url remains.
				activity.lastBad7Html = url;
				break;
			}
			default: break;
		}
	}
}
