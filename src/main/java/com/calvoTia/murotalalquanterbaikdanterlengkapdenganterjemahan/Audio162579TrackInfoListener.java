/*
 * Copies one track-info result for an AudioItem into the fields Audio162579 uses for dialog 2,
 * then shows that dialog after removing dialog 3 and clearing trackInfoTask and
 * pendingTrackInfoItem.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162579TrackInfoListener implements TrackInfoListener {
    final Audio162579 audio;
    final AudioItem item;

    Audio162579TrackInfoListener(Audio162579 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = this.item.title;
        // On null, empty strings replace artist, album and year so a previous track's values are
        // not shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        // Here the description text is taken from the item's url.
        audio.trackInfoDescription = this.item.url;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
