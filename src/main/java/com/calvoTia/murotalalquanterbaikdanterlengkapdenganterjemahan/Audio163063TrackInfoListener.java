/*
 * Receives the lookup result for one item, copies it into owner's track fields and opens info
 * dialog 2 after discarding progress dialog 3.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163063TrackInfoListener implements TrackInfoListener {
    final Audio163063 owner;
    final AudioItem item;

    Audio163063TrackInfoListener(Audio163063 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingInfoTask = null;
        this.owner.trackTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while
        // title and description always come from the item.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        // The shoutcast field is cleared on both paths.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.infoScrollY = 0;
        // The flag is set before the pending item is cleared and before dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
