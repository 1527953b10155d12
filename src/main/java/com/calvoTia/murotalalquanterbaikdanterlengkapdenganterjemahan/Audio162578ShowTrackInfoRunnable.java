/*
 * Sets Audio162578 up to show track info for one AudioItem from only its title and description: it
 * removes dialog 3, clears trackInfoTask and pendingTrackItem, blanks artist, album, year and
 * shoutcast, resets the scroll to 0, then calls showDialog(2).
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162578ShowTrackInfoRunnable implements Runnable
{
    final Audio162578 outer;
    final AudioItem item;

    Audio162578ShowTrackInfoRunnable(Audio162578 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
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
