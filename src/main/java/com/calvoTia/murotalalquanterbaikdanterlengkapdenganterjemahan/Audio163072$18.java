package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163072$18 implements Runnable {
    final Audio163072 audio;
    final AudioItem item;
    
    Audio163072$18(final Audio163072 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    } //end Constructor
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio163072.access$5100(audio);
        Audio163072.access$5300(audio);
        
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio163072.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    } //end run
    
} //end Audio163072$18
