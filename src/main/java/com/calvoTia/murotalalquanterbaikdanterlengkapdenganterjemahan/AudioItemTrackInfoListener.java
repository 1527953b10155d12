package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** TrackInfoListener implementation bound to an AudioItem. */
final class AudioItemTrackInfoListener implements TrackInfoListener {
    AudioItemTrackInfoListener(Audio162611 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and pending state cleared first. Dialog 2 is shown last, after
        // the fields are set, so it opens with this item's values.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }

    private final Audio162611 activity;
    private final AudioItem item;
}
