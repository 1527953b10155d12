/*
 * Closes dialog 3 and shows dialog 2 with the item's title and description, leaving artist, album,
 * year and shoutcast blank. Unlike the listener, it reads no lookup result.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio163040 activity;

    Audio163040ShowTrackInfoRunnable(Audio163040 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The task and the pending item are both cleared before any field is filled.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0, so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
