package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162579ShowTrackInfoRunnable implements Runnable {
    final Audio162579 audio;
    final AudioItem item;

    Audio162579ShowTrackInfoRunnable(Audio162579 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    /**
     * Same outcome as a null result in the track-info listener, but the pending item is cleared
     * before the fields are assigned.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.url;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
