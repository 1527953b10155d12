/*
 * Handles a finished track-info lookup for one item: it removes dialog 3, copies the item's title
 * and description and the result's artist, album and year into the activity's fields, and shows
 * dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162614TrackInfoReadyListener implements TrackInfoListener {
    final Audio162614 audio;
    final AudioItem item;

    Audio162614TrackInfoReadyListener(Audio162614 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set empty rather than
        // left over from an earlier track.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        // Set before the pending item is cleared, so the track info already counts as showing.
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
