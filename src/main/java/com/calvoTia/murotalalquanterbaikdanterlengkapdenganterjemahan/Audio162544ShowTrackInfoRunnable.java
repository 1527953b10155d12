/*
 * Opens dialog 2 for one item on an Audio162544 activity when no track info is available. The
 * request is ended first by discarding dialog 3 and clearing the task and the pending item. Only
 * the title and description then come from the item, and every other info field is blanked.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162544ShowTrackInfoRunnable implements Runnable {
    final Audio162544 audio;
    final AudioItem item;

Audio162544ShowTrackInfoRunnable (Audio162544 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run () {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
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
