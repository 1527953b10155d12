package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162621ShowTrackInfoRunnable
        implements Runnable
{
    final Audio162621 outer;

    final AudioItem item;

    Audio162621ShowTrackInfoRunnable(final Audio162621 audio162621_outer, final AudioItem audioitem)
    {
        outer = audio162621_outer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
