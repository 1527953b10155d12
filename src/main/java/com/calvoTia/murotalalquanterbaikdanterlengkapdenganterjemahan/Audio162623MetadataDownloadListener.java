/*
 * Connects a metadata fetch for one item back to an Audio162623 screen: loaded metadata is passed
 * to showTrackInfo together with the item, and errors are handled in onError.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Keeps the response text on the activity only for ERROR_BAD_PAGE and ERROR_HTTP; all other codes are
 * ignored.
 */
final class Audio162623MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162623 activity;
    final AudioItem item;

    Audio162623MetadataDownloadListener(Audio162623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;

            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_HTTP:
                // The url argument is the value stored, so each later failure of either kind
                // overwrites the earlier one.
                activity.lastBadHtml = url;
                return;
        }
    }
}
