/*
 * Posted to show an AudioItem's info on an Audio163061 screen with no tags: it closes dialog 3,
 * clears infoTask and pendingItem first, sets title and description from the item, blanks artist,
 * album, year and shoutcast, resets the scroll and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163061ShowTrackInfoRunnable implements Runnable {
    final Audio163061 owner;

    final AudioItem item;

    Audio163061ShowTrackInfoRunnable(Audio163061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
