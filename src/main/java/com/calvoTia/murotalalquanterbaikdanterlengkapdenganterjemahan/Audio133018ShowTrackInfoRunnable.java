/*
 * Opens dialog 2 for one item on an Audio133018 activity when no lookup result is available. The
 * request is ended by discarding dialog 3 and clearing the task and the pending item. The title
 * and description are then taken from the item, artist, album, year and Shoutcast text are
 * blanked, and the scroll is reset to 0.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133018ShowTrackInfoRunnable implements Runnable {
    final Audio133018 activity;
    final AudioItem item;

    Audio133018ShowTrackInfoRunnable(Audio133018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Runs before the fields are filled and before showingTrackInfo is set.
        this.activity.pendingInfoItem = null;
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
