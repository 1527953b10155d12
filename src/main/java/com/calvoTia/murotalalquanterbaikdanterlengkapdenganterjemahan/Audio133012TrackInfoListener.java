/*
 * Handles one track info result for the item bound at construction. Dialog 3 is removed and
 * trackInfoLoader cleared, then the activity's track info fields are filled from the item and the
 * result, and dialog 2 is opened last.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133012TrackInfoListener implements TrackInfoListener {
    final Audio133012 audio;
    final AudioItem item;
    
    Audio133012TrackInfoListener(final Audio133012 main, final AudioItem item) {
        this.audio = main;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result blanks artist, album and year so that values from an earlier track do
            // not remain.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(2);
    }
}
