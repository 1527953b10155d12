/*
 * Passes the outcome of one item's metadata fetch back to the activity. Loaded metadata goes to
 * showTrackInfo with that item, and the two listed error codes leave the url in lastBadHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162617MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio162617 activity;
    final AudioItem item;

    Audio162617MetadataDownloadListener(final Audio162617 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called with the fetched metadata; the item passed along is the one given to the constructor.
     */
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    public final void onError(final String url, final int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url on the activity. All other codes are ignored.
        switch (code)
        {
        case MetadataFetchTask.ERROR_HTTP: 
        case MetadataFetchTask.ERROR_BAD_PAGE: 
            activity.lastBadHtml = url;
            return;

        default:
            return;
        }
    }
}
