/*
 * Moves a completed track info lookup onto the owner for one item and opens dialog 2 after
 * removing dialog 3. Artist, album and year come from the result when it is non-null and are empty
 * strings otherwise. The stream field is always blanked.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162603TrackInfoListener implements TrackInfoListener {
    final Audio162603 audio;
    final AudioItem item;

    Audio162603TrackInfoListener(Audio162603 audio2, AudioItem audioItem) {
        audio = audio2;

        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.infoTask = null;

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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;

        audio.showDialog(2);
    }
}
