package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * This download listener is bound to one item, and metadata is shown for that item.
 */
final class Audio162566$16 implements MetadataFetchTask.DownloadListener
{
final Audio162566 this$0;
final AudioItem val$item;

    Audio162566$16(Audio162566 audio162566, AudioItem audioitem)
    {
        this.this$0 = audio162566;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        this$0.showTrackInfo(val$item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Case -1 falls through to default. Only codes -1 and -3 store s in lastHtml; all other
        // codes are ignored.
        switch(i)
        {
        case -1:
        	this.this$0.lastHtml = s;
        default:
            return;

        case -3:
        	this.this$0.lastHtml = s;
            break;
        }
    }
}
