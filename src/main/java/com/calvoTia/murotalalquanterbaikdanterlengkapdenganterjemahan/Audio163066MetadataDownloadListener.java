/*
 * Listener tied to one Audio163066 and one AudioItem: loaded metadata goes to showTrackInfo with
 * that fixed item, and errors only change the owner's lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163066MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio163066 outer;
	final AudioItem audioItem;
	
	Audio163066MetadataDownloadListener(Audio163066 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// The item passed on is always the one given at construction.
		outer.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE store the url in lastBadHtml; all other codes are ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				outer.lastBadHtml = url;
			break;
		}
	}
}
