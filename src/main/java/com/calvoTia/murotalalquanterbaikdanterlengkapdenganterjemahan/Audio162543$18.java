package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162543$18 implements Runnable
{
    final Audio162543 outer;

    final AudioItem val$trackItem;

    Audio162543$18(final Audio162543 theOuter, final AudioItem item)
    {
        outer = theOuter;
        val$trackItem = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info listener, but with no info available: artist, album and
        // year are always empty.
        outer.removeDialog(3);
        Audio162543.access$5100(outer);
        Audio162543.access$5300(outer);

        outer.trackInfoTitle = val$trackItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$trackItem.description;

        Audio162543.access$4900(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
