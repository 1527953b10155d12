package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163072$17 implements TrackInfoListener {
    final Audio163072 audio;
    final AudioItem item;
    
    Audio163072$17(final Audio163072 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    } //end Constructor
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio163072.access$5100(audio);
        audio.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } //end if: track info is valid
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } //end else
            
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio163072.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio163072.access$5300(audio);
        audio.showDialog(2);
    } //end onTrackInfoLoaded
    
} //end Audio163072$17
