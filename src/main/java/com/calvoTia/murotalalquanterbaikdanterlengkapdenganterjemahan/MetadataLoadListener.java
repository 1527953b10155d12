package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class MetadataLoadListener implements MetadataFetchTask.DownloadListener {
	final Audio163079 owner;
	final AudioItem item;
	
	MetadataLoadListener(Audio163079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} 
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.applyMetadata(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE record the URL on the owner. Other codes are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_PAGE:
			owner.failedUrl=url;
			break;
		default:
			break;
		}
	}
}
