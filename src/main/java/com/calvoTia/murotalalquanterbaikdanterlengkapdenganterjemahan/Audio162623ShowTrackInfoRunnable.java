/*
 * Closes dialog 3 on an Audio162623 screen, clears the running task and the pending item, then
 * fills the track-info fields from the item alone before opening dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162623ShowTrackInfoRunnable implements Runnable {
    final Audio162623 activity;
    final AudioItem item;

    Audio162623ShowTrackInfoRunnable(Audio162623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and notes are blanked, so values from an earlier track are not
        // shown.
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
