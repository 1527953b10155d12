/*
 * Runnable that shows an AudioItem's info on an Audio163038 without fetched metadata: title and
 * description come from the item, the other fields are emptied, and then dialog 2 is shown.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163038ShowTrackInfoRunnable implements Runnable
{
    final Audio163038 outer;
    final AudioItem item;

    Audio163038ShowTrackInfoRunnable( final Audio163038 activity, final AudioItem item) {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // The pending item is cleared before the display fields are filled, unlike the listener
        // classes, which clear it last.
        outer.pendingTrackItem = null;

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
