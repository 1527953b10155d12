package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162579$17 implements TrackInfoListener {
    final Audio162579 audio;
    final AudioItem item;

    Audio162579$17(Audio162579 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3, fills the track fields for the item, marks the info ready, then shows
     * dialog 2.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackState();
        audio.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year as empty strings
        // rather than null.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackUrl = this.item.url;
        this.audio.fillTrackFields();
        audio.trackInfoReady = true;
        audio.refreshDisplay();
        audio.showDialog(2);
    }
}
