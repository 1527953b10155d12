package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Metadata callback for one item. On ERROR_HTTP and ERROR_BAD_PAGE the returned HTML is kept in lastBadUrl,
 * and other codes are ignored.
 */
final class Audio162585MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162585 activity;
    final AudioItem audioItem;

    Audio162585MetadataDownloadListener(final Audio162585 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE: {
                this.activity.lastBadUrl = url;
            }
            default: {}
        }
    }
}
