/*
 * Fallback for one item: removes dialog 3, clears the loader and pending item, fills in only the
 * title and description, blanks the fetched fields, then shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133012ShowTrackInfoRunnable implements Runnable {
    final Audio133012 audio;
    final AudioItem item;
    
    Audio133012ShowTrackInfoRunnable(final Audio133012 main, final AudioItem item) {
        this.audio = main;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoLoader = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // These are blank strings rather than old values, so nothing from an earlier track
        // appears; Audio133012TrackInfoListener sets the same values for a null result.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), as in the track-info listener.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
