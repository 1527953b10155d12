/*
 * Handles a successful track-info lookup on Audio163059. It clears trackInfoTask, copies the
 * item's title and description plus the lookup's artist, album and year, and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163059TrackInfoListener
    implements TrackInfoListener {

    final Audio163059            owner;
    final AudioItem              item;

    Audio163059TrackInfoListener(Audio163059 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // All trackInfo fields are filled in before dialog 2 is shown, so it never displays the
        // previous item's values.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With a null trackinfo those three become empty strings; shoutcast is empty in either
        // case.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // trackInfoItem is cleared last, after showingTrackInfo is set and just before showDialog.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
