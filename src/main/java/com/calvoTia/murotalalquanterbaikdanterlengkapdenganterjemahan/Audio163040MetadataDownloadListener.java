/*
 * Passes the result of a metadata fetch for one item back to Audio163040. Loaded metadata goes
 * with the item to showTrackInfo, and failures are filtered by error code.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    /**
     * Both fields are final and set once at construction, so each fetch reports against the item
     * it was started for.
     */
    final Audio163040 activity;
    final AudioItem item;

    Audio163040MetadataDownloadListener(Audio163040 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes keep the url in lastBad7Html. Any other failure leaves it
        // unchanged.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.activity.lastBad7Html = url;
                break;
            default:
                break;
        }
    }
}
