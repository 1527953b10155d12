/*
 * Opens Audio163072's dialog 2 for an item without any looked-up track info. Dialog 3 is removed
 * and the task and pending-item references are cleared. Only the item's title and description are
 * filled, while artist, album, year and shoutcast are left blank.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163072ShowTrackInfoRunnable implements Runnable {
    final Audio163072 audio;
    final AudioItem item;
    
    Audio163072ShowTrackInfoRunnable(final Audio163072 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    } //end Constructor
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    } //end run
    
} //end Audio163072ShowTrackInfoRunnable
