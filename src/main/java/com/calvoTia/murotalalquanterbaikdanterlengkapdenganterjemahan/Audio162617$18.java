package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fallback that opens dialog 2 with only the item's title and url filled in.
 */
final class Audio162617$18
    implements Runnable
{

    final Audio162617 this$0;
    final AudioItem val$item;

    /**
     * Unlike onTrackInfoLoaded in Audio162617$17, access$5300 runs here before the track fields
     * are set.
     */
    public final void run()
    {
        this$0.removeDialog(3);
        Audio162617.access$5100(this$0);
        Audio162617.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audio162617.access$4900(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audio162617$18(final Audio162617 activity, final AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
