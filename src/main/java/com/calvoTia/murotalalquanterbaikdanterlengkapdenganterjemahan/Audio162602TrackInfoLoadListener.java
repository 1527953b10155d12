/*
 * Receives the track info result for one item and fills the owner's track info fields, then closes
 * dialog 3 and opens dialog 2, scrolled to the top, to show them.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162602TrackInfoLoadListener implements TrackInfoListener {
    final Audio162602 owner;
    final AudioItem item;

    Audio162602TrackInfoLoadListener(Audio162602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Show track info
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left blank and
        // only the item's title and description filled in.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Clearing the pending lookup marks it as finished before the dialog is shown.
        owner.pendingTrackInfo = null;
        owner.showDialog(2);
    }
}
