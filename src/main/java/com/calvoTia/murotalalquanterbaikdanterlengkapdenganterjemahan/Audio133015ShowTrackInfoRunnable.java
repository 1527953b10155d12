/*
 * Opens dialog 2 for one item when no track info result is available. Dialog 3 is removed and the
 * task and pending item are cleared, then the fields get the item's title and description with
 * empty artist, album, year and shoutcast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133015ShowTrackInfoRunnable implements Runnable {
    final Audio133015 activity;
    final AudioItem item;

    Audio133015ShowTrackInfoRunnable(Audio133015 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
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
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
