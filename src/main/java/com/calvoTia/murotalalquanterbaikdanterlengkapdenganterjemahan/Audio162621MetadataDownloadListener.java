package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Links a metadata download to the item it was started for. Success is passed on together with
 * that item.
 */
final class Audio162621MetadataDownloadListener
        implements MetadataFetchTask.DownloadListener
{
    final Audio162621 outer;

    final AudioItem item;

    Audio162621MetadataDownloadListener(final Audio162621 audio162621_outer, final AudioItem audioitem)
    {
        outer = audio162621_outer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int reason)
    {
        switch (reason)
        {
            // Only reasons -3 and -1 store the returned html on outer. Every other reason is
            // ignored.
            case -3:
            case -1:
                outer.lastFailedHtml = html;
                return;

            default:
                return;
        }
    }
}
