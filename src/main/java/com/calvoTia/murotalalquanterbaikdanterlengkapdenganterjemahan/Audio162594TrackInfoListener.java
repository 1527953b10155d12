/*
 * Receives a finished track info lookup for one item, copies it onto the owner's fields, then
 * shows dialog 2 in place of dialog 3. trackInfoTask and pendingTrackItem are both cleared, so the
 * owner keeps no reference to the finished request.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162594TrackInfoListener implements TrackInfoListener {

    final Audio162594 audio;

    final AudioItem audioItem;

    Audio162594TrackInfoListener(Audio162594 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, which leaves the same fields as
        // Audio162594ShowTrackInfoRunnable.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
