package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the item's title and description with every looked-up field blank.
 */
final class Audio163053ShowTrackInfoRunnable implements Runnable {
    final Audio163053 audio;
    final AudioItem item;

    Audio163053ShowTrackInfoRunnable(Audio163053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.trackInfoTask = null;
        // Unlike Audio163053TrackInfoListener, the pending item is cleared before the fields are filled and
        // before showingTrackInfo is set to true.
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
