package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the track info fields for the item and switches from dialog 3 to dialog 2.
 */
final class Audio163053TrackInfoListener implements TrackInfoListener {
    final Audio163053 audio;
    final AudioItem item;

    Audio163053TrackInfoListener(Audio163053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        // The task is cleared before the title is set.
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;

        // A null trackInfo yields empty strings rather than nulls in the views.
        if(trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before the pending item is cleared.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
