/*
 * Turns one track info result for the item bound at construction into the activity's track info
 * fields, then opens dialog 2. Dialog 3 is removed and trackInfoTask cleared before any field is
 * written.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004TrackInfoListener implements TrackInfoListener
{
    final Audio133004 activity;
    final AudioItem item;

    Audio133004TrackInfoListener(Audio133004 screen, AudioItem trackItem)
    {
        activity = screen;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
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
        // Shoutcast is blanked on both branches, so a value left by earlier code does not show.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        // Requested last, after pendingTrackItem is cleared, so every field above is already in
        // place.
        activity.showDialog(2);
    }
}
