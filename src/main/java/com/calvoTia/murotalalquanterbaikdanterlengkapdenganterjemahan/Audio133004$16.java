package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004$16 implements MetadataFetchTask.DownloadListener
{
    final Audio133004 this$0;
    final AudioItem val$item;

    /**
     * Tied to one item. Its metadata is passed on together with that item.
     */
    Audio133004$16(Audio133004 audio133004_this, AudioItem audioitem)
    {
        this$0 = audio133004_this;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfoDialog(val$item, trackmetadata);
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
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
