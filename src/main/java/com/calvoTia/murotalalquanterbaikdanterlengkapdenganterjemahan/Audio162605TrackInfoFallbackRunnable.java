/*
 * Removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, writes the track info fields,
 * resets scrolling to 0 and sets showingTrackInfo, and only then shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Same steps as TrackInfoLoadedListener without track info: only title and description come from
 * the item, and everything else is blanked.
 */
final class Audio162605TrackInfoFallbackRunnable implements Runnable {
    final Audio162605 activity;
    final AudioItem item;

    Audio162605TrackInfoFallbackRunnable(Audio162605 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both pending references are cleared before any field is written. TrackInfoLoadedListener
        // instead clears pendingTrackInfoItem last.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolling goes back to the top for the new item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
