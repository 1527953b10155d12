package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162590$18 implements Runnable
{
    final Audio162590 owner;
    final AudioItem item;

    Audio162590$18 (final Audio162590 audio, final AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    /**
     * Shows the same fields as a null result in Audio162590$17, but updateTrackInfoState runs
     * before showingTrackInfo becomes true, so it sees the old value.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoRequest();
        owner.updateTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
