/*
 * Opens dialog 2 with fallback track info built only from the item. Artist, album, year and
 * shoutcast are empty strings.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163058ShowTrackInfoRunnable implements Runnable {
    final Audio163058 audio;
    final AudioItem item;

    Audio163058ShowTrackInfoRunnable(Audio163058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // On this path the description field takes the item's url rather than its description
        // text.
        audio.trackInfoDescription = item.url;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
