package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio133017 activity;
    final AudioItem item;
    
    TrackInfoLoadedListener(Audio133017 audioAdapter, AudioItem item) {
        activity = audioAdapter;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the pending request is cleared before the about fields are
        // filled.
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.aboutTitle = item.title;

        if (trackInfo != null) {
            activity.aboutArtist = trackInfo.artist;
            activity.aboutAlbum = trackInfo.album;
            activity.aboutGenre = trackInfo.genre;
        }
        else {
            activity.aboutArtist = "";
            activity.aboutAlbum = "";
            activity.aboutGenre = "";
        }

        activity.aboutComment = "";
        activity.aboutDescription = item.description;
        
        // All about fields must be set before prepareAboutTrack and showDialog(2).
        activity.prepareAboutTrack();
        activity.aboutTrackRequested = true;
        activity.refreshTrackState();
        
        activity.showDialog(2);
    }
}
