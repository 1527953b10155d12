package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004$18 implements Runnable
{
    final Audio133004 this$0;
    final AudioItem val$item;

    Audio133004$18(Audio133004 audio133004_this, AudioItem audioitem)
    {
        this$0 = audio133004_this;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
