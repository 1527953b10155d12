package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162590ShowTrackInfoRunnable implements Runnable
{
    final Audio162590 owner;
    final AudioItem item;

    Audio162590ShowTrackInfoRunnable (final Audio162590 audio, final AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    /**
     * Shows the same fields as a null result in Audio162590TrackInfoListener, but the pending item is cleared
     * before the fields are filled.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
