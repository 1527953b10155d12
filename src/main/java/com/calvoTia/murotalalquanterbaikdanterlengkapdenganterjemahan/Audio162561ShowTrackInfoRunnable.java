/*
 * Runnable that shows the track info dialog for one item using only its title and description,
 * after removing dialog 3 and clearing the task references.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162561ShowTrackInfoRunnable implements Runnable {
    final Audio162561 audio;
    final AudioItem item;

    Audio162561ShowTrackInfoRunnable(Audio162561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so none of them keeps a value
        // from a previous item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
