/*
 * Ends a track-info lookup for one item by showing dialog 2 built from the item alone: the title
 * comes from item.title, the path from item.url, and every other text field is emptied.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 with only the title and path, and blanks every other field so no earlier track's
 * data appears.
 */
final class Audio162559ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Audio162559 activity;

    Audio162559ShowTrackInfoRunnable(Audio162559 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both references are nulled before showDialog(2), so they are already cleared when the
        // dialog is shown.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = "";
        this.activity.infoPath = this.audioItem.url;
        // The stored scroll offset is reset to 0 along with the text fields.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
