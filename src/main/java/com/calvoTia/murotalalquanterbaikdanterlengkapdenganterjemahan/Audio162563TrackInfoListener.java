/*
 * Handles a finished track info lookup for Audio162563. It removes dialog 3 and copies the item's
 * title and description, plus the lookup's artist, album and year, into the activity's fields. It
 * then opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162563TrackInfoListener implements com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.TrackInfoListener {
    final Audio162563 audio;
    final AudioItem item;

    Audio162563TrackInfoListener(Audio162563 screen, AudioItem trackItem) {
        audio = screen;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog; the three lookup fields become empty strings so no
        // values from an earlier item remain.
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
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
