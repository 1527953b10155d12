package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// shows the track info dialog with only the item's own title and description
final class TrackInfoFallbackRunnable implements Runnable {
    
    final Audio163067 audio;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio163067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Like TrackInfoLoadedListener but with no lookup result: artist, album, year and shoutcast
     * are always empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoView();
        // show only the information currently available in the track properties
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
