/*
 * Routes metadata fetch callbacks for one audio item back to the owning screen: a successful
 * result goes to owner.showTrackInfo along with the item, and HTTP or bad-page errors store the
 * URL in owner.lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162602TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162602 owner;
    final AudioItem item;

    Audio162602TrackDownloadListener(Audio162602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code is ignored here.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Keep the response for these error codes
                owner.lastHtml = url;
                break;
        }
    }
}
