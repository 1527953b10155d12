/*
 * Runnable that shows track info using only the item's own title and description, blanking the
 * artist, album, year and shoutcast fields, then opens dialog 2 scrolled to the top.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162602ShowTrackInfoRunnable implements Runnable {
    final Audio162602 owner;
    final AudioItem item;

    Audio162602ShowTrackInfoRunnable(Audio162602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing both pending fields marks the lookup as finished before the dialog opens.
        owner.pendingTask = null;
        owner.pendingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
