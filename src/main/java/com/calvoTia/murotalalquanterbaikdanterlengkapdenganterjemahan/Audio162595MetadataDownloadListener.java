/*
 * Routes metadata-download callbacks for one AudioItem to Audio162595, passing loaded metadata
 * with that item to showTrackInfo.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162595MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio162595 outer;
	final AudioItem audioItem;

	Audio162595MetadataDownloadListener(Audio162595 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// ERROR_HTTP and ERROR_BAD_PAGE store the url. Every other code is ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		// No break is needed: ERROR_HTTP falls through into this final case, and any other code
		// matches nothing and skips the assignment.
		case MetadataFetchTask.ERROR_BAD_PAGE:	outer.lastBadHtml = url; 
		}
	}
}
