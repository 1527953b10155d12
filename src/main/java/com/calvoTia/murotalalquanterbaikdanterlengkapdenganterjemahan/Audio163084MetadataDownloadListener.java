/*
 * Reports the outcome of a metadata fetch for one audio item back to Audio163084. Loaded metadata
 * is passed with the item to onTrackInfoLoaded. A bad page or HTTP error records the failing url
 * in lastBadHtml, and each listener stays tied to the item given to its constructor.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.MetadataFetchTask.DownloadListener;

final class Audio163084MetadataDownloadListener implements DownloadListener {
	 final Audio163084 outer;
	 final AudioItem item;
	
	Audio163084MetadataDownloadListener(final Audio163084 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only ERROR_BAD_PAGE and ERROR_HTTP keep the url in lastBadHtml. Other codes are ignored.
		switch(code) {
		case MetadataFetchTask.ERROR_BAD_PAGE:
		case MetadataFetchTask.ERROR_HTTP:
			outer.lastBadHtml = url;
			break;
		}
		
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		outer.onTrackInfoLoaded(item, trackMetadata);
		
	}

}
