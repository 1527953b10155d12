/*
 * Fills the Audio162568 track-info fields for one item using only its title and description.
 * Artist, album, year and shoutcast are blanked, and dialog 3 is replaced by dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class AudioPlayRunnable implements Runnable {
    final Audio162568 audio;
    final AudioItem item;

    AudioPlayRunnable(
        Audio162568 _audio162568,
        AudioItem _item) {
        audio = _audio162568;
        item = _item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // These are set to empty strings so nothing from a previously shown track carries over
        // into dialog 2.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset before showDialog so the new info starts at scroll offset 0.
        audio.scrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
