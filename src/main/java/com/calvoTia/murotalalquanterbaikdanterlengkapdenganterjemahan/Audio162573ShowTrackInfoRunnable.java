/*
 * Fills the owner's track info fields from the selected item alone, with artist, album, year and
 * Shoutcast text blanked. It then swaps the loading dialog 3 for dialog 2, after clearing the
 * lookup task and its pending item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162573ShowTrackInfoRunnable implements Runnable {
    final AudioItem selection;

    Audio162573ShowTrackInfoRunnable(Audio162573 audio, AudioItem item) {
        super();
        owner = audio;
        selection = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoLoadTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = selection.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = selection.description;
        // The scroll is reset so the description opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio162573 owner;
}
