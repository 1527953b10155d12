package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133017TrackInfoFallbackRunnable implements Runnable {
    final Audio133017 activity;
    final AudioItem item;
    
    Audio133017TrackInfoFallbackRunnable(Audio133017 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Gives the same result as a null trackInfo in Audio133017TrackInfoLoadedListener, except that
        // the pending item is cleared here before the track info fields are set.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
