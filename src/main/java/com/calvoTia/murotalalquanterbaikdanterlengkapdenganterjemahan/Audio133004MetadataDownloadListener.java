package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio133004 activity;
    final AudioItem item;

    /**
     * Tied to one item. Its metadata is passed on together with that item.
     */
    Audio133004MetadataDownloadListener(Audio133004 audio133004_this, AudioItem audioitem)
    {
        activity = audio133004_this;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned page.
        switch (errorCode)
        {
            case -3:
            case -1:
                // Replaces any earlier page, so only the most recent failure is kept.
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
