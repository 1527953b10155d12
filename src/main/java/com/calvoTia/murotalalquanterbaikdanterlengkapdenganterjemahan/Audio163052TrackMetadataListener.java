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
	public final void onError(String url, int result) {
		switch (result) {
			// Only results -3 and -1 record the URL. All other results are ignored.
			case -3:
			case -1: {
				activity.lastShownUrl = url;
				break;
			}
		}
	}

}
