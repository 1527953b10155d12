/*
 * Fills the activity's track-info fields from one audio item alone, with artist, album, year and
 * shoutcast blanked, then removes dialog 3 and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162614ShowTrackInfoRunnable implements Runnable {
    final Audio162614 audio;
    final AudioItem item;

    Audio162614ShowTrackInfoRunnable(Audio162614 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished before the dialog
        // opens.
        audio.metadataTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Each newly shown item starts scrolled to the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
