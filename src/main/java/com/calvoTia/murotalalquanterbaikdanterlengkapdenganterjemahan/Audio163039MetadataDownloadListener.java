/*
 * Relays a metadata fetch for one item back to the Audio163039 instance. Loaded metadata goes to
 * showShoutcastTrackInfo with the item. A failure records its url only for HTTP or bad-page
 * errors.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163039MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163039 outer;
    final AudioItem item;

    Audio163039MetadataDownloadListener(Audio163039 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        // Hands the metadata and the item it was fetched for to the outer instance.
        outer.showShoutcastTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code reaches the empty default, so lastErrorPage keeps whatever url it held
        // before.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                outer.lastErrorPage = url;
                break;

            default:
                break;
        }
    }
}
