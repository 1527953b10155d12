package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163058$18 implements Runnable {
    final Audio163058 audio;
    final AudioItem item;

    Audio163058$18(Audio163058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio163058.access$5100(audio);
        Audio163058.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio163058.access$4900(audio);
        // Set before showDialog(2) opens.
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
