/*
 * Receives the outcome of a MetadataFetchTask for one item. Loaded metadata goes, with that item,
 * to the activity's showTrackInfo, and for two error codes the failing url is stored in the
 * activity's lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162555MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162555 activity;
    final AudioItem item;
    
    Audio162555MetadataDownloadListener(final Audio162555 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
    	// The item is the one given at construction, not whatever the activity holds now.
    	this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
    	// Only ERROR_HTTP and ERROR_BAD_PAGE record the resource in lastBadHtml. Every other code is ignored.
    	switch(code) {
    	case MetadataFetchTask.ERROR_HTTP:
    	case MetadataFetchTask.ERROR_BAD_PAGE:
    		this.activity.lastBadHtml = url;
    		break;
    	default:
    		break;
    	}
    }
}
