/*
 * Takes the track info result for one AudioItem and copies it into the owning Audio162575
 * activity's track info fields before showing dialog 2. The title and description always come from
 * the item. Artist, album and year come from the result, or become empty strings when the result
 * is null, and the stream text is always blank.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162575TrackInfoListener implements TrackInfoListener
{
    final Audio162575 activity;
    final AudioItem item;

    Audio162575TrackInfoListener(Audio162575 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the task cleared before the fields are filled and dialog 2 is
        // shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
