/*
 * Forwards a MetadataFetchTask result for one AudioItem to an Audio163060 screen: loaded metadata
 * goes with the item to showTrackInfo, and a failure may record its URL in lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163060MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio163060 audio;
	final AudioItem item;

	Audio163060MetadataDownloadListener(Audio163060 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			// Only ERROR_HTTP and ERROR_BAD_PAGE record the failed URL. All other codes are ignored.
			case MetadataFetchTask.ERROR_HTTP :
			case MetadataFetchTask.ERROR_BAD_PAGE :
				audio.lastBadHtml = url;
				break;
			default :
				break;
		}
	}
}
