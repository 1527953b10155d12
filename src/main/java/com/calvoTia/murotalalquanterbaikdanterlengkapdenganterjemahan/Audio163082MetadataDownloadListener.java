/*
 * Routes metadata fetch callbacks for one bound item back to the activity. A successful load hands
 * the item and its metadata to showTrackInfo, while an error may record the failing url on the
 * activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163082 activity;
    final AudioItem item;

    Audio163082MetadataDownloadListener(Audio163082 audio163082, AudioItem audioItem) {
        this.activity = audio163082;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the message as lastBad7Html. All other codes are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Despite the comment above, the url argument is what gets stored, and a later
                // error of either kind overwrites it.
                this.activity.lastBad7Html = url;
                return;
            default:
                return;
        }
    }
}
