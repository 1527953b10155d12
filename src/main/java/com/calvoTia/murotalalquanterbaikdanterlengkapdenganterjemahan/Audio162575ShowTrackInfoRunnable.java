/*
 * Runnable that, when posted, shows the track info dialog for one AudioItem using only the item's
 * own title and description, with artist, album, year and stream text left blank. It removes
 * dialog 3, clears the activity's task and pending item, resets the scroll to the top, sets
 * showingTrackInfo and then calls showDialog(2).
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162575ShowTrackInfoRunnable implements Runnable
{
    final Audio162575 activity;
    final AudioItem item;

    Audio162575ShowTrackInfoRunnable(Audio162575 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, unlike the TrackInfoListener
        // path.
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
}
