/*
 * Receives the result of a metadata fetch for one audio item and reports it to the owning
 * activity. Loaded metadata is passed on together with the item, and an HTTP or bad-page error
 * stores the failing url on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133017MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio133017 activity;
    final AudioItem item;
    
    Audio133017MetadataDownloadListener(Audio133017 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String url, int code) {
        switch (code) {
            // Only ERROR_HTTP and ERROR_BAD_PAGE record the url in lastBad7Html. Every other code leaves it
            // untouched.
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                activity.lastBad7Html = url;
                break;
            default:
                break;
        }
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        // The item given at construction ties the result to the track it was requested for.
        activity.onTrackInfoLoaded(item, metadata);
    }
}
