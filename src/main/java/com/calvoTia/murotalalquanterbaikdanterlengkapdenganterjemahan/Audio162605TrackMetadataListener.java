package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata for the item it was built with to the activity. On error it only stores the
 * returned text and shows nothing.
 */
final class Audio162605TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio162605 activity;
    final AudioItem item;

    Audio162605TrackMetadataListener(Audio162605 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showConfirmDialog(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP keep the returned text.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.activity.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
