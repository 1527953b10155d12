/*
 * Receives the result of a metadata fetch for one audio item on behalf of Audio162559. A loaded
 * result goes to the activity's track info dialog. An HTTP or bad-page error only records the
 * failing url on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162559MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    /**
     * The item whose metadata was requested; it is passed back unchanged with the loaded result.
     */
    final AudioItem audioItem;
    final Audio162559 activity;

    Audio162559MetadataDownloadListener(Audio162559 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfoDialog(this.audioItem, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url. Every other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.activity.lastFailedMetadataUrl = url;
                break;
        }
    }
}
