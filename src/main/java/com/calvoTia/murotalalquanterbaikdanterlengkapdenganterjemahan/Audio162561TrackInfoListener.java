/*
 * Turns a track-info result for one captured item into Audio162561's track-info fields and shows
 * dialog 2. Title and description come from the item. Artist, album and year come from info, or
 * become empty strings when info is null.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162561TrackInfoListener implements TrackInfoListener {
    final Audio162561 audio;
    final AudioItem item;

    Audio162561TrackInfoListener(Audio162561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always emptied for this listener.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // gettingTrackInfo is cleared only after all fields are set, just before showDialog(2).
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
