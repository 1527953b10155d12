/*
 * Runnable that shows an AudioItem's info on an Audio162628 with no fetched metadata: it closes
 * dialog 3, clears the task and pending item, copies title and description, and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162628ShowTrackInfoRunnable implements Runnable {
    final Audio162628 audio;
    final AudioItem item;

    Audio162628ShowTrackInfoRunnable(Audio162628 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, not null, so values from an
        // earlier track are replaced.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
