/*
 * Runnable that shows track info built only from the AudioItem's own title and description, with
 * artist, album, year and the shoutcast field left blank. It closes dialog 3, clears the pending
 * task and item, and resets the scroll to the top before opening dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163054TrackInfoFallback implements Runnable {
    final Audio163054 activity;
    final AudioItem item;

    Audio163054TrackInfoFallback(Audio163054 activity, AudioItem audioItem) {
        this.activity = activity;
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
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Every field is set before this call, so dialog 2 shows these values.
        this.activity.showDialog(2);
    }
}
