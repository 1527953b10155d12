/*
 * Swaps dialog 3 for dialog 2, filling the track fields from the item alone. Artist, album, year
 * and shoutcast are left blank.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163059ShowTrackInfoRunnable
    implements Runnable {

    final Audio163059            owner;
    final AudioItem              item;

    Audio163059ShowTrackInfoRunnable(Audio163059 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the null-trackinfo case of the TrackInfoListener: only the item's title
        // and description are shown.
        owner.removeDialog(3);
        // trackInfoTask and trackInfoItem are both cleared before the fields are written, so the
        // owner holds no lookup state when dialog 2 opens.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position resets to zero for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
