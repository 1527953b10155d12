/*
 * Passes the result of a metadata fetch for one audio item back to the outer Audio133008, showing
 * loaded metadata or recording the failing url for some error codes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133008MetadataListener implements MetadataFetchTask.DownloadListener {

	Audio133008MetadataListener(Audio133008 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final AudioItem item;
	final Audio133008 outer;
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// The item captured at construction is passed along, so the metadata stays paired with the
		// track it was requested for.
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml; every other code is ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			outer.lastBadHtml = url;
			break;
			
		default:
			break;
		}
	}
	
}
