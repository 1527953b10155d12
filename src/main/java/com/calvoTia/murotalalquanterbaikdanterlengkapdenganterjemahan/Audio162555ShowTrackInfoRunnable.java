/*
 * Fills the activity's track info fields from one item alone, with no fetched metadata, then
 * closes dialog 3 and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162555ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio162555 activity;
    
    Audio162555ShowTrackInfoRunnable(final Audio162555 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The task reference and the pending item are both dropped before any field is written.
        this.activity.metadataTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // Blank strings replace artist, album, year and shoutcast, so values from an earlier track
        // are not carried over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each newly shown item starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
