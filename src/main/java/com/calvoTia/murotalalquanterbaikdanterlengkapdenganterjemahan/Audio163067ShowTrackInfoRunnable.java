package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// shows the track info dialog with only the item's own title and description
final class Audio163067ShowTrackInfoRunnable implements Runnable {
    
    final Audio163067 audio;
    final AudioItem item;
    
    Audio163067ShowTrackInfoRunnable(Audio163067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Like Audio163067TrackInfoListener but with no lookup result: artist, album, year and shoutcast
     * are always empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        // show only the information currently available in the track properties
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
