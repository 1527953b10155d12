/*
 * Fallback that removes dialog 3, clears metadataTask and pendingTrackItem, fills the title and
 * description from the item, blanks the other fields and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162607ShowTrackInfoRunnable implements Runnable {

    final Audio162607 owner;
    final AudioItem item;

    Audio162607ShowTrackInfoRunnable(final Audio162607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // These fields get empty strings rather than null, so values from an earlier track do not
        // remain.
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
