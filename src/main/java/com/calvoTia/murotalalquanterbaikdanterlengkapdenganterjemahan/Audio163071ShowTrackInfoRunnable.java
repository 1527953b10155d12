package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the same dialog as Audio163071TrackInfoListener without any TrackInfo. Artist, album, year and shoutcast
 * are blanked, and only title and description come from item.
 */
final class Audio163071ShowTrackInfoRunnable implements Runnable {
    final Audio163071 activity;
    final AudioItem item;

    Audio163071ShowTrackInfoRunnable(Audio163071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
