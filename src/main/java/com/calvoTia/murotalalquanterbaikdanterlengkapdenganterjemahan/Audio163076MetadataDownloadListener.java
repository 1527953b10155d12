/*
 * Passes a metadata download result for one AudioItem to the Audio163076 owner's showTrackInfo. On
 * failure, it may record the url in the owner's lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163076MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163076 activity;
    final AudioItem audioItem;

    Audio163076MetadataDownloadListener(Audio163076 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata df) {
        activity.showTrackInfo(audioItem, df);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the text as lastHtml. Every other code is ignored.
        switch (code) {
            // The default case returns before the assignment below, so only the two listed codes
            // ever reach it.
            default:
                return;

            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                break;
        }
        activity.lastHtml = url;
    }
}
