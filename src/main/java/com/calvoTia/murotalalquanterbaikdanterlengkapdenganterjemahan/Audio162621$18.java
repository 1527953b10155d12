package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162621$18
        implements Runnable
{
    final Audio162621 outer;

    final AudioItem val$item;

    Audio162621$18(final Audio162621 audio162621_outer, final AudioItem audioitem)
    {
        outer = audio162621_outer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
