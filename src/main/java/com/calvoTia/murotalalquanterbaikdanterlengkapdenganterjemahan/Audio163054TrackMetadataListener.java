/*
 * On success the metadata and the bound item go to showTrackInfo; on failure, at most the url is
 * kept.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the metadata fetch result for one AudioItem and passes it to the activity.
 */
final class Audio163054TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio163054 activity;
    final AudioItem item;

    Audio163054TrackMetadataListener(Audio163054 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // ERROR_BAD_PAGE and ERROR_HTTP share one branch that stores the url in lastTrackInfoHtml.
        // Every other code hits default and changes nothing, so an earlier stored url survives.
        switch(code) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_HTTP: {
                this.activity.lastTrackInfoHtml = url;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
