package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162541$17 implements TrackInfoListener
{
    Audio162541$17(Audio162541 audio162541, AudioItem audioitem)
    {
        activity = audio162541;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio162541.access$5100(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null trackinfo blanks artist, album and year rather than leaving the values of an
        // earlier track.
        if(null != trackinfo)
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
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio162541.access$4900(activity);
        // All track-info fields are assigned before showDialog(2) is called.
        activity.showingTrackInfo = true;
        Audio162541.access$5300(activity);
        activity.showDialog(2);
    }

    final Audio162541 activity;
    final AudioItem audioItem;
}
