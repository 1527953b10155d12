/*
 * Shows dialog 2 for one AudioItem on Audio162585 from only its title and description, after
 * removing dialog 3 and clearing trackInfoTask; artist, album, year and shoutcast are emptied and
 * the scroll reset.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162585ShowTrackInfoRunnable implements Runnable {
    final Audio162585 activity;
    final AudioItem audioItem;

    Audio162585ShowTrackInfoRunnable(final Audio162585 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // trackInfoItem is cleared before the fields are set; Audio162585TrackInfoListener clears
        // it just before showDialog(2).
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
