/*
 * Turns a track-info result for one captured item into the activity's info fields and then shows
 * dialog 2. Title and path come from the item. Artist, album and comment come from trackInfo, or
 * are emptied when it is null. Description is always emptied.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162559TrackInfoListener implements TrackInfoListener {
    final AudioItem audioItem;
    final Audio162559 activity;

    Audio162559TrackInfoListener(Audio162559 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Removes dialog 3 and fills the info fields before dialog 2 is shown, so the dialog reads the
     * current track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            // The year from trackInfo is stored in infoComment.
            this.activity.infoComment = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoComment = "";
        }
        this.activity.infoDescription = "";
        this.activity.infoPath = this.audioItem.url;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShown = true;
        // Here pendingTrackItem is cleared after the fields are filled, while
        // Audio162559ShowTrackInfoRunnable clears it before them.
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
