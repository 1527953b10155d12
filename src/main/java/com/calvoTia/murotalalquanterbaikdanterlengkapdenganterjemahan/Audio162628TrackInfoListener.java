/*
 * Callback that receives a TrackInfo result for one AudioItem and copies it into Audio162628's
 * track-info fields. It closes dialog 3, takes the title and description from the item, and then
 * shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162628TrackInfoListener implements TrackInfoListener {
    final Audio162628 audio;
    final AudioItem item;

    Audio162628TrackInfoListener(Audio162628 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than stale or null.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is emptied on every call, whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after all display fields are set, just before dialog 2
        // is shown.
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
