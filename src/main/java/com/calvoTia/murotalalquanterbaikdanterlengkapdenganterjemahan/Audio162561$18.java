package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162561$18 implements Runnable {
    final Audio162561 audio;
    final AudioItem item;

    Audio162561$18(Audio162561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio162561.access$5100(audio);
        Audio162561.access$5300(audio);
        // Same result as a track-info load with no info: only the title and description come from
        // the item, and the other fields are emptied.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio162561.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
