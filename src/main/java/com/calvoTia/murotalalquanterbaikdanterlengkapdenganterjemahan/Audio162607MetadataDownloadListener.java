package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162607MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio162607 owner;
	final AudioItem item;
	
	Audio162607MetadataDownloadListener(Audio162607 owner, AudioItem item) {
	    this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
	}

	@Override
    public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the HTML in owner.lastBadHtml; other statuses discard it.
		switch (status) {
        case -3:
		case -1:
	        owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
