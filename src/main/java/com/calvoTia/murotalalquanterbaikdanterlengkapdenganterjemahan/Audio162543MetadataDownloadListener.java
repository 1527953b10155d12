/*
 * Routes a metadata fetch for one item back to the outer activity. A loaded result is passed to
 * showTrackInfo with the stored item, while a failure shows nothing and at most records the url.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162543MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio162543 outer;

    final AudioItem trackItem;

    Audio162543MetadataDownloadListener(final Audio162543 theOuter, final AudioItem item)
    {
        outer = theOuter;
        trackItem = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        outer.showTrackInfo(trackItem, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml. All other codes are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE: {
                // Overwrites the previous value, so only the latest failing url is kept.
                outer.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }
}
