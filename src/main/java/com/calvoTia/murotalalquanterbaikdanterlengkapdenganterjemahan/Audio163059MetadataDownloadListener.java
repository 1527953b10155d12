/*
 * Links MetadataFetchTask to Audio163059 for one item. onMetadataLoaded hands the bound item and
 * metadata to showTrackInfo, and onError records the url for two error codes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163059MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio163059            owner;
    final AudioItem              item;

    Audio163059MetadataDownloadListener(Audio163059 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    /**
     * Only ERROR_HTTP and ERROR_BAD_PAGE keep the returned HTML in owner.lastBadHtml; every other code is
     * ignored.
     */
    @Override
    public final void onError(String url, int code) {
        // Each later HTTP or bad-page error overwrites the field, so it holds only the most recent
        // such value.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // The value stored is the url argument passed to onError.
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
    
}
