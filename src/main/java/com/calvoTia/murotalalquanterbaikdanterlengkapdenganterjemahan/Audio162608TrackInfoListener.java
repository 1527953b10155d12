/*
 * Takes the result of a track info lookup for one item, copies it onto the activity and opens
 * dialog 2 after dropping dialog 3. trackInfoLoader is cleared first and pendingTrackItem just
 * before the dialog, so neither refers to the finished lookup afterwards.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162608TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
        // With a null result, the fields end up the same as after Audio162608ShowTrackInfoRunnable
        // runs.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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

    final Audio162608 activity;
    final AudioItem item;

    Audio162608TrackInfoListener(Audio162608 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }
}
