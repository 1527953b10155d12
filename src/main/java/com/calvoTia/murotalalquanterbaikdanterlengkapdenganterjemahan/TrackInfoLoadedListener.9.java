package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// shows the track info dialog once the info is loaded;
// artist, album and year stay empty if no info was found
final class TrackInfoLoadedListener implements TrackInfoListener {
 
    final AudioItem item;
    final Audio163067 audio;
    
    TrackInfoLoadedListener(Audio163067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. Shoutcast is always empty here, and the
     * description always comes from the item, not from trackInfo.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
    
}
