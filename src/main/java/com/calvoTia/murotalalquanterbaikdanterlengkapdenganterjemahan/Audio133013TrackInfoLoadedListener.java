/*
 * Fills the owner's track info fields from a finished fetch, closes dialog 3 and shows dialog 2. A
 * null result still shows the dialog, with only the item's title and description. All fields are
 * set before showDialog is called, so the dialog is built from the new values.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** A handler for the event raised when a TrackInfo fetch completes. */
final class Audio133013TrackInfoLoadedListener implements TrackInfoListener{
    final Audio133013 owner;
    final AudioItem item;

    Audio133013TrackInfoLoadedListener(Audio133013 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = item.title;
        // When no track info came back, artist, album and year are set to empty strings, so no
        // values from an earlier track are left behind.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, whatever the fetch returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
