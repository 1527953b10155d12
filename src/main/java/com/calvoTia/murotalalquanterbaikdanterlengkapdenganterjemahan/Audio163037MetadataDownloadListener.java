/*
 * Forwards a metadata fetch result for one item to owner, where loaded metadata goes to
 * postTrackInfo with the item kept from construction.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Download callbacks for one item. Metadata is handed to the owner together with that item.
 */
final class Audio163037MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163037 owner;
    final AudioItem item;

    Audio163037MetadataDownloadListener(Audio163037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.postTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Only HTTP and bad-page errors keep the url in lastMetadataHtml, and other codes
                // fall out of the switch with no effect.
                this.owner.lastMetadataHtml = url;
                return;
        }
    }
}
