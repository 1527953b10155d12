/*
 * Shows dialog 2 for one AudioItem on Audio162582 from only the item's title and description,
 * after removing dialog 3 and clearing trackInfoTask; artist, album, year and shoutcast are
 * emptied and the scroll reset to 0.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162582ShowTrackInfoRunnable implements Runnable {

    final Audio162582 activity;
    final AudioItem item;

    Audio162582ShowTrackInfoRunnable(Audio162582 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // pendingTrackItem is cleared before the fields are filled, while the listener clears it
        // last.
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), matching the order in Audio162582TrackInfoListener.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
