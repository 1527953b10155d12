package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162599ShowTrackInfoRunnable implements Runnable {
    final Audio162599 activity;
    final AudioItem item;

    Audio162599ShowTrackInfoRunnable(final Audio162599 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        // Fills the same fields as the TrackInfoListener path would with no track info. Artist,
        // album, year and stream status are blanked, and title and description come from this
        // item.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
