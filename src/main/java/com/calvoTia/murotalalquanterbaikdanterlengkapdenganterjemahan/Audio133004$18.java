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
        Audio133004.access$5100(this$0);
        Audio133004.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio133004.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
