/*
 * Applies a finished track info lookup to Audio162566. It removes dialog 3, clears
 * trackInfoLoader, sets the dialog fields from the item and the lookup result, and then shows
 * dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162566TrackInfoListener implements TrackInfoListener
{
final Audio162566 activity;
final AudioItem item;

    Audio162566TrackInfoListener(Audio162566 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo yields empty strings for artist, album and year, while title and
        // description still come from the item.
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
        // Shoutcast is emptied on every call, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The scroll is reset and the flag is set before the pending item is cleared and dialog 2
        // is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
