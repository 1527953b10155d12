/*
 * Applies one track info result for the item bound at construction to the activity's track info
 * fields, then opens dialog 2. Dialog 3 is removed and infoTask cleared first, and
 * pendingTrackItem is cleared only after every field is written.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162541TrackInfoListener implements TrackInfoListener
{
    Audio162541TrackInfoListener(Audio162541 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = audioItem.title;
        // A null trackInfo blanks artist, album and year rather than leaving the values of an
        // earlier track.
        if(null != trackInfo)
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
        // Shoutcast is blanked on both branches, since nothing here supplies it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The scroll position restarts at 0 for each item shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }

    final Audio162541 activity;
    final AudioItem audioItem;
}
