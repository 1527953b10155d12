package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio133017 activity;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio133017 audioAdapter, AudioItem item) {
        activity = audioAdapter;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Gives the same result as a null trackInfo in TrackInfoLoadedListener, except that
        // refreshTrackState runs here before the about fields are set.
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.refreshTrackState();
        
        activity.aboutTitle = item.title;
        activity.aboutArtist = "";
        activity.aboutAlbum = "";
        activity.aboutGenre = "";
        activity.aboutComment = "";
        activity.aboutDescription = item.description;
        
        activity.prepareAboutTrack();
        activity.aboutTrackRequested = true;
        activity.showDialog(2);
    }
}
