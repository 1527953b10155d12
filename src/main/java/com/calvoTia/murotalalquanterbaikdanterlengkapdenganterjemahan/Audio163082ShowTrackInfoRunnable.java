/*
 * Shows dialog 2 from the item alone: it closes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, and empties artist, album, year and shoutcast so nothing from an earlier
 * track remains.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082ShowTrackInfoRunnable implements Runnable {
    final Audio163082 activity;
    final AudioItem item;

    Audio163082ShowTrackInfoRunnable(Audio163082 audio163082, AudioItem audioItem) {
        this.activity = audio163082;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // The description is copied from the item as is, unlike artist, album and year, which are
        // always emptied on this path.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
