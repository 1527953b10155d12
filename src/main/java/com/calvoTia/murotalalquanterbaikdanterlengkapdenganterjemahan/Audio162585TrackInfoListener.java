/*
 * Copies one track-info result for an AudioItem into the fields Audio162585 shares for dialog 2,
 * then shows that dialog after removing dialog 3 and clearing trackInfoTask and trackInfoItem.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162585TrackInfoListener implements TrackInfoListener {
    final Audio162585 activity;
    final AudioItem audioItem;

    Audio162585TrackInfoListener(final Audio162585 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog; artist, album and year become empty strings so an
        // earlier track's values are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // trackInfoItem is cleared only after all display fields are set, just before
        // showDialog(2).
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
