/*
 * Opens Audio163075's dialog 2 for one item with no looked-up info. infoTask and pendingItem are
 * cleared first. Then title and description are copied from the item and every other text field is
 * set to an empty string.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163075ShowTrackInfoRunnable
implements Runnable {
    final Audio163075 outer;
    final AudioItem item;

    Audio163075ShowTrackInfoRunnable(Audio163075 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
