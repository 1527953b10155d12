package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163058$17 implements TrackInfoListener {
    final Audio163058 audio;
    final AudioItem item;

    Audio163058$17(Audio163058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio163058.access$5100(audio);
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio163058.access$4900(audio);
        // Set before showDialog(2) opens.
        audio.trackInfoReady = true;
        Audio163058.access$5300(audio);
        audio.showDialog(2);
    }
}
