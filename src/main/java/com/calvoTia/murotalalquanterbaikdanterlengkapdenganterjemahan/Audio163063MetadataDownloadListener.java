/*
 * Callback for a MetadataFetchTask started for one item: loaded metadata is passed with that item
 * to owner.showTrackInfo, and some errors record the failing URL.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163063MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163063 owner;
    final AudioItem item;

    Audio163063MetadataDownloadListener(Audio163063 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store url in lastBadHtml, while every other code
        // returns without changing anything.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
