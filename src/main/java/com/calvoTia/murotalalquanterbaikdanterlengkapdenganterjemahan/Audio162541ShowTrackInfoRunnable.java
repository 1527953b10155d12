/*
 * Opens dialog 2 for one item when no lookup result is used. Dialog 3 is removed and infoTask and
 * pendingTrackItem are cleared, then the fields get the item's title and description with artist,
 * album, year and shoutcast empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162541ShowTrackInfoRunnable
    implements Runnable
{

    Audio162541ShowTrackInfoRunnable(Audio162541 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio162541 activity;
    final AudioItem audioItem;
}
