/*
 * Fallback Runnable for one activity and item that closes dialog 3 and drops the task and pending
 * item. It fills the title and description from the item, blanks artist, album, year and
 * shoutcast, and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162616ShowTrackInfoRunnable implements Runnable {
    final Audio162616 outer;
    final AudioItem item;

    Audio162616ShowTrackInfoRunnable(Audio162616 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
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
