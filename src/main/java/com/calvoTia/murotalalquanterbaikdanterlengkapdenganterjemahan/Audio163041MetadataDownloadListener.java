package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands loaded metadata to the owner. ERROR_HTTP and ERROR_BAD_PAGE store the url in owner.lastErrorHtml;
 * all others are ignored.
 */
final class Audio163041MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

	Audio163041MetadataDownloadListener(Audio163041 parent, AudioItem item) {
		this.owner = parent; this.item = item; 
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata tm) {
		owner.showTrackInfo(item, tm);
	}
	
	@Override
	public final void onError(String url, int errorType) {
		switch (errorType) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_PAGE:
				owner.lastErrorHtml = url;
				break;
				
			default:
				break;
		}
	}
	
	final Audio163041 owner;
	final AudioItem item; 
}
