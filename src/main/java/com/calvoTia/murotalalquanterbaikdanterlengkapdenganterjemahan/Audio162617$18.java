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
     * Unlike onTrackInfo in Audio162617$17, pendingTrackInfoItem is cleared here before the track
     * fields are set.
     */
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.url;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio162617$18(final Audio162617 activity, final AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
