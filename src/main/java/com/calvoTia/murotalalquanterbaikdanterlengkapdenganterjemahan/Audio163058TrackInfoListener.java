/*
 * Copies a lookup result for the bound item into the activity's track-info fields, then swaps
 * dialog 3 for dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163058TrackInfoListener implements TrackInfoListener {
    final Audio163058 audio;
    final AudioItem item;

    Audio163058TrackInfoListener(Audio163058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier item never carry
        // over.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        // Here the description field is filled from the item's url.
        audio.trackInfoDescription = item.url;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2) opens.
        audio.showingTrackInfo = true;
        // The pending item is cleared after the fields are set and before showDialog.
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
