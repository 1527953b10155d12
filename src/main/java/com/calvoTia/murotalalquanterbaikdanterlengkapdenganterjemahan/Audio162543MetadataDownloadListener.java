package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Download listener tied to a single track item. Metadata is handed to the outer object together
 * with that item.
 */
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
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. All other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                outer.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
