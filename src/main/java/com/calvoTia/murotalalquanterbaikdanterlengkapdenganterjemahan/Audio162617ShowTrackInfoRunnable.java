/*
 * Opens the track info dialog for one item without fetched details. Dialog 3 is removed and
 * trackInfoTask is cleared. The title comes from the item and the description field from its url.
 * Artist, album, year and stream are emptied, the scroll resets and dialog 2 opens last.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162617ShowTrackInfoRunnable
    implements Runnable
{

    final Audio162617 activity;
    final AudioItem item;

    /**
     * Unlike onTrackInfo in Audio162617TrackInfoListener, pendingTrackInfoItem is cleared here before the track
     * fields are set.
     */
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio162617ShowTrackInfoRunnable(final Audio162617 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
