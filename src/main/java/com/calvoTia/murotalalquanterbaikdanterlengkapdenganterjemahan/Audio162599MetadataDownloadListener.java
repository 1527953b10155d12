/*
 * Metadata download callback bound to one activity and one item: success hands that item and the
 * metadata to showTrackInfoDialog, and an error may store the url argument in the activity's
 * lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162599MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162599 activity;
    final AudioItem item;
    
    Audio162599MetadataDownloadListener(final Audio162599 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // The item is fixed when the listener is built, so each listener reports for the item it
        // was created with.
        this.activity.showTrackInfoDialog(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the message in lastBadHtml. All other codes drop
        // it.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE: {
                this.activity.lastBadHtml = url;
                break;
            }
            default: {
                break;
            }
        }
    }
}
