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
        // updateTrackFields, so it opens with this item's values.
        activity.removeDialog(3);
        activity.clearPendingState();
        activity.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.updateTrackFields();
        activity.showingTrackInfo = true;
        activity.resetPlayback();
        activity.showDialog(2);
    }

    private final Audio162611 activity;
    private final AudioItem item;
}
