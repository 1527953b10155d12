/*
 * Forwards metadata-fetch callbacks for one AudioItem to Audio162597, where a loaded result goes
 * to showTrackInfo together with that item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162597MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162597 activity;
	final      AudioItem      item;
	
	Audio162597MetadataDownloadListener(Audio162597 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the url in lastHtml; other codes ignore it.
		switch (code) {
			case MetadataFetchTask.ERROR_BAD_PAGE:
			case MetadataFetchTask.ERROR_HTTP:
				this.activity.lastHtml = url;
				// The return ends onError right after the url is stored; a later failure with
				// either code overwrites the earlier url.
				return;
		}
	}
}
