/*
 * Relays a MetadataFetchTask outcome for one AudioItem to an Audio163061 screen. On success the
 * item and its TrackMetadata go to showTrackInfo; on failure the error code decides whether the
 * URL is kept, and nothing else happens.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163061MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163061 owner;

    final AudioItem item;

    Audio163061MetadataDownloadListener(Audio163061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata md) {
        owner.showTrackInfo(item, md);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            // For ERROR_HTTP and ERROR_BAD_PAGE the url is stored in owner.lastHtml. All other codes
            // are ignored.
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.owner.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
