/*
 * Runnable that ends a track info lookup on an Audio163039 activity and opens dialog 2 for one
 * item, after removing dialog 3. The dialog gets only the item's title and description.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163039ShowTrackInfoRunnable implements Runnable {
    final Audio163039 outer;
    final AudioItem item;

    Audio163039ShowTrackInfoRunnable(Audio163039 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, unlike the TrackInfo callback.
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings because this runnable has no
        // lookup result to take them from.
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
