/*
 * Applies a finished track info lookup for one item to the activity. It clears the pending task
 * and removes dialog 3, copies title, description and tag fields into the activity's fields, then
 * opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082TrackInfoListener implements TrackInfoListener {
    final Audio163082 activity;
    final AudioItem item;

    Audio163082TrackInfoListener(Audio163082 audio163082, AudioItem audioItem) {
        this.activity = audio163082;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are never
        // kept.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every new track starts from a scroll offset of 0.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        // The dialog is opened only after every trackInfo field has been assigned.
        this.activity.showDialog(2);
    }
}
