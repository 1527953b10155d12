/*
 * Posted to show an AudioItem's info on an Audio163062 screen without fetched tags: it closes
 * dialog 3, clears the task and pending item, takes title and description from the item, blanks
 * the other fields, scrolls to the top and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163062ShowTrackInfoRunnable implements Runnable {
    final Audio163062 outer;
    final AudioItem item;

    Audio163062ShowTrackInfoRunnable(Audio163062 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
