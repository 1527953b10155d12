/*
 * Fallback that opens the info dialog for one item without fetched details: run closes progress
 * dialog 3, clears the pending task and item, and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163063ShowTrackInfoRunnable implements Runnable {
    final Audio163063 owner;
    final AudioItem item;

    Audio163063ShowTrackInfoRunnable(Audio163063 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // kept, and the scroll position restarts at 0.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
