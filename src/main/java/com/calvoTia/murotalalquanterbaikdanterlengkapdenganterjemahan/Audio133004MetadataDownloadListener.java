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
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url.
        switch (errorCode)
        {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Replaces any earlier url, so only the most recent failure is kept.
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
