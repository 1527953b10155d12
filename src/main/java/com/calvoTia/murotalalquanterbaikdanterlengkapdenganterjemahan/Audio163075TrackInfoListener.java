/*
 * Fills Audio163075's track-info fields from a TrackInfo result and the audio item, then replaces
 * dialog 3 with dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163075TrackInfoListener
implements TrackInfoListener {
    final Audio163075 outer;
    final AudioItem item;

    Audio163075TrackInfoListener(Audio163075 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, and a non-null one has its three
        // fields copied as they are.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // pendingItem is cleared last, just before showDialog(2), while infoTask was cleared at
        // the start.
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
