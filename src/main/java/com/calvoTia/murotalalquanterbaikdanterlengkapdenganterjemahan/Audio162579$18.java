package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162579$18 implements Runnable {
    final Audio162579 audio;
    final AudioItem item;

    Audio162579$18(Audio162579 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    /**
     * Same outcome as a null result in the track-info listener, but refreshDisplay runs before the
     * fields are assigned.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        this.audio.resetTrackState();
        this.audio.refreshDisplay();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackUrl = this.item.url;
        this.audio.fillTrackFields();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
