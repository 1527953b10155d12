/*
 * A successful fetch goes to showTrackInfo with the bound item. HTTP and bad-page errors record
 * the failing url on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Forwards the downloader's callbacks for one item to the activity.
 */
final class Audio163052TrackMetadataListener implements MetadataFetchTask.DownloadListener {

	final AudioItem item;
	final Audio163052 activity;

	Audio163052TrackMetadataListener(Audio163052 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Other error codes fall through the switch with no effect and leave lastShownUrl
		// unchanged.
		switch (code) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE: {
				activity.lastShownUrl = url;
				break;
			}
		}
	}

}
