package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162628TrackInfoListener implements TrackInfoListener {
    final Audio162628 audio;
    final AudioItem item;

    Audio162628TrackInfoListener(Audio162628 audio162628, AudioItem audioitem) {
        this.audio = audio162628;
        this.item = audioitem;
    }

    /**
     * Closes dialog 3, fills the trackInfo fields, and only then shows dialog 2, so the dialog
     * reads the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty rather than stale or null.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for item-based track info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
