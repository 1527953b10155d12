/*
 * Relays a metadata fetch for one AudioItem to Audio162582: a loaded result goes with that item to
 * showTrackInfo, and onError records the url for two error codes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162582MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio162582 activity;
    final AudioItem item;

    Audio162582MetadataDownloadListener(Audio162582 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Passes the item stored at construction, so each result is paired with the item this
        // listener was built for.
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the page text in lastBad7Html; every other code leaves it
        // unchanged.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                activity.lastBad7Html = url;
                break;
            default:
                break;
        }
    }
}
