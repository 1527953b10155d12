/*
 * Opens the track info dialog for one item when no lookup result is used. Dialog 3 is removed and
 * trackInfoLoader and pendingTrackItem are cleared. Title and description come from the item, and
 * artist, album, year and stream are blanked before dialog 2 shows.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162608ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio162608 activity;
    final AudioItem item;

    Audio162608ShowTrackInfoRunnable(Audio162608 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }
}
