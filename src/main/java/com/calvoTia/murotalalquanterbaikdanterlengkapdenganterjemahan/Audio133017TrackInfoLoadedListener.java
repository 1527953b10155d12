package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133017TrackInfoLoadedListener implements TrackInfoListener {
    final Audio133017 activity;
    final AudioItem item;
    
    Audio133017TrackInfoLoadedListener(Audio133017 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the running task is cleared before the track info fields are
        // filled.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // All track info fields must be set before showDialog(2).
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfoItem = null;
        
        activity.showDialog(2);
    }
}
