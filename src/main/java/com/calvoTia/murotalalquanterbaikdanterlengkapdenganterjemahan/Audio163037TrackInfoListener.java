/*
 * Callback that receives a TrackInfo result for one AudioItem and fills Audio163037's track-info
 * fields. It closes dialog 3, copies the metadata or empty strings, and then shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163037TrackInfoListener implements TrackInfoListener {
    final Audio163037 owner;
    final AudioItem item;

    Audio163037TrackInfoListener(Audio163037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
            // Shoutcast gets an empty string in both branches.
            this.owner.trackInfoShoutcast = "";
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
        }
        // The description field receives the item's url here, not its description as in
        // Audio162628's listener.
        this.owner.trackInfoDescription = this.item.url;
        this.owner.trackInfoScrollY = 0;
        // Set after the fields are filled and before the pending item is cleared.
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
