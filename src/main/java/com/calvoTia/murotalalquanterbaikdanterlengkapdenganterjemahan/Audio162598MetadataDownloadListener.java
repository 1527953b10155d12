/*
 * Forwards the outcome of one item's metadata fetch to its owner. Loaded metadata goes to
 * showTrackInfo together with the item given at construction, and ERROR_HTTP or ERROR_BAD_PAGE
 * leave the url in lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162598MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162598 owner;
    /**
     * The item is fixed at construction, so one instance reports results for that item only.
     */
    final com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioItem item;

    Audio162598MetadataDownloadListener(Audio162598 owner, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url in owner.lastBadHtml. Every other code is dropped
        // without any report.
        switch (code)
        {
        case MetadataFetchTask.ERROR_HTTP:
        case MetadataFetchTask.ERROR_BAD_PAGE:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
