/*
 * Shows dialog 2 for one item using only its title and description. It first removes dialog 3 and
 * clears the pending task and item. Artist, album, year and shoutcast are blanked so no earlier
 * track's values remain.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004ShowTrackInfoRunnable implements Runnable
{
    final Audio133004 activity;
    final AudioItem item;

    Audio133004ShowTrackInfoRunnable(Audio133004 screen, AudioItem trackItem)
    {
        activity = screen;
        item = trackItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), matching Audio133004TrackInfoListener.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
