/*
 * Copies one lookup result into the Audio163067 owner's shared trackInfo fields. It clears both
 * pendingTask and pendingTrackItem, so by the time dialog 2 opens the owner holds no outstanding
 * request.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// shows the track info dialog once the info is loaded;
// artist, album and year stay empty if no info was found
final class Audio163067TrackInfoListener implements TrackInfoListener {
 
    final AudioItem item;
    final Audio163067 audio;
    
    Audio163067TrackInfoListener(Audio163067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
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
        // The stored scroll offset restarts at 0 for each newly shown item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        // showDialog(2) comes after every field is written, so the dialog never sees a half-filled
        // set.
        audio.showDialog(2);
    }
    
}
