/*
 * Applies one track info result for the item bound at construction to the owner. Dialog 3 is
 * removed and the task cleared, the fields are filled from the item and the result, and dialog 2
 * is opened only after all of them are set.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162539TrackInfoListener implements TrackInfoListener {
final Audio162539 owner;
final AudioItem item;

Audio162539TrackInfoListener(Audio162539 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo result) {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if(result != null) {
        this.owner.trackInfoArtist = result.artist;
        this.owner.trackInfoAlbum = result.album;
        this.owner.trackInfoYear = result.year;
    }
    else {
        // A null result blanks these three instead of keeping an earlier track's values.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackInfoItem = null;
    this.owner.showDialog(2);
}
}
