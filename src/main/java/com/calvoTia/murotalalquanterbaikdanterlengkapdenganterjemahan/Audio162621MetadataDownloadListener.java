/*
 * Relays MetadataFetchTask outcomes to the Audio162621 activity: loaded metadata goes with the
 * remembered item to showTrackInfo, and an HTTP or bad-page error stores the failing URL in
 * lastFailedHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162621MetadataDownloadListener
        implements MetadataFetchTask.DownloadListener
{
    final Audio162621 outer;

    final AudioItem item;

    Audio162621MetadataDownloadListener(final Audio162621 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int reason)
    {
        switch (reason)
        {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                outer.lastFailedHtml = url;
                return;

            // Other error codes leave lastFailedHtml untouched.
            default:
                return;
        }
    }
}
