package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes loaded metadata to the activity and keeps the status message only for certain codes.
 */
final class Audio162617$16 implements MetadataFetchTask.DownloadListener
{
    final Audio162617 this$0;
    final AudioItem val$item;

    Audio162617$16(final Audio162617 activity, final AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        this$0.showTrackInfo(val$item, metadata);
    }

    public final void onError(final String message, final int i)
    {
        // Only codes -3 and -1 store the message on the activity. All other codes are ignored.
        switch (i)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = message;
            return;

        default:
            return;
        }
    }
}
