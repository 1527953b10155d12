/*
 * Finishes a track info lookup for Audio162573. It removes dialog 3, clears trackInfoLoadTask and
 * trackInfoItem, fills the dialog fields from the selected item and the lookup result, and shows
 * dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162573TrackInfoListener implements TrackInfoListener {
    final AudioItem selection;

    Audio162573TrackInfoListener(Audio162573 audio, AudioItem item) {
        super();
        owner = audio;
        selection = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoLoadTask = null;
        owner.trackInfoTitle = selection.title;
        // When trackInfo is null, artist, album and year become empty strings, never null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast and scroll offset are reset on every call, so dialog 2 opens with empty
        // shoutcast text and a scroll offset of zero.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = selection.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio162573 owner;
}
