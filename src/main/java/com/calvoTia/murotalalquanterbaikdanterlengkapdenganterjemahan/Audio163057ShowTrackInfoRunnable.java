/*
 * Opens dialog 2 with fallback track info. Only the item's title and description are used, and
 * artist, album, year and shoutcast are empty strings.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163057ShowTrackInfoRunnable implements Runnable {
    final Audio163057 owner;
    final AudioItem item;

    Audio163057ShowTrackInfoRunnable(Audio163057 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // trackInfoTask and gettingTrackInfo are both nulled before any field is written, so the
        // owner keeps neither once this runs.
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Shown last, after the empty track fields are set.
        owner.showDialog(2);
    }
}
