/*
 * Turns a finished track info lookup for one AudioItem into the Audio162617 activity's info
 * dialog. It closes dialog 3, clears the activity's running task and pending item, copies the item
 * title and the result's fields into the activity's trackInfo strings, resets the scroll offset
 * and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162617TrackInfoListener implements TrackInfoListener
{
    final Audio162617 activity;
    final AudioItem item;

    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left as empty strings.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

    Audio162617TrackInfoListener(final Audio162617 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
