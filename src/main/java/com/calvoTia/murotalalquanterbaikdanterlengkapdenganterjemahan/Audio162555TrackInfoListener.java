/*
 * Finishes a track info lookup for the activity. It writes into the activity's metadataTask,
 * gettingTrackInfo and trackInfo* fields, then swaps progress dialog 3 for info dialog 2. Title
 * and description come from the item; the lookup only supplies artist, album and year.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162555TrackInfoListener implements TrackInfoListener {
    final Audio162555 activity;
    final AudioItem item;

    Audio162555TrackInfoListener(final Audio162555 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year left as empty strings
        // instead of keeping values from an earlier track.
        if(null!=metadata) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
    }
}
