package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio133004 activity;
    final AudioItem item;

    /**
     * Tied to one item. Its metadata is passed on together with that item.
     */
    Audio133004MetadataDownloadListener(Audio133004 screen, AudioItem trackItem)
    {
        activity = screen;
        item = trackItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the url.
        switch (errorCode)
        {
            case -3:
            case -1:
                // Replaces any earlier url, so only the most recent failure is kept.
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
