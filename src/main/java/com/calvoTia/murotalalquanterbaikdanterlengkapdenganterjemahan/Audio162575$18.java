package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162575$18 implements Runnable
{
    final Audio162575 this$0;
    final AudioItem val$a;

    Audio162575$18(Audio162575 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    /**
     * Fallback with no track info: shows the item's title and description with every other field
     * blank.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, unlike the TrackInfoListener
        // path.
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
