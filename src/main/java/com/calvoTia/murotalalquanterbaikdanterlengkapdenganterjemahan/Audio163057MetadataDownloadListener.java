/*
 * A loaded result goes to showStreamInfo with the bound item. HTTP and bad-page errors store the
 * url in lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Keeps the owner and the item so metadata callbacks can be routed back to them.
 */
final class Audio163057MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final AudioItem item;
    final Audio163057 owner;

    Audio163057MetadataDownloadListener(Audio163057 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showStreamInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // The switch has no default, so any other code changes nothing and lastHtml keeps its
        // earlier value.
        switch( code ) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                owner.lastHtml = url;
                break;
        }
    }
}
