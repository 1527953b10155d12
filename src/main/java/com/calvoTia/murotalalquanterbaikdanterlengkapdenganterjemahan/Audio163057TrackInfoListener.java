/*
 * Applies a finished track-info lookup to an Audio163057 screen: it closes dialog 3, clears
 * trackInfoTask, fills the title and description from the item and artist, album and year from the
 * TrackInfo, resets the scroll offset to 0, sets showingTrackInfo, clears gettingTrackInfo and
 * opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163057TrackInfoListener implements TrackInfoListener {
    final Audio163057 owner;
    final AudioItem item;

    Audio163057TrackInfoListener(Audio163057 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo aTrackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null means no tags were found; empty strings are stored instead.
        if( aTrackInfo != null ) {
            owner.trackInfoArtist = aTrackInfo.artist;
            owner.trackInfoAlbum = aTrackInfo.album;
            owner.trackInfoYear = aTrackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // gettingTrackInfo is cleared last, after every field is in place.
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }
}
