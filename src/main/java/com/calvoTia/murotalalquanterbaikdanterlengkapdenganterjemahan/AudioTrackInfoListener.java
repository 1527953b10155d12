/*
 * Receives the result of a track-info lookup for one item and fills the Audio162568 track-info
 * fields before opening dialog 2 in place of dialog 3. Artist, album and year come from the
 * TrackInfo when one is given. The title and description always come from the item itself.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class AudioTrackInfoListener implements TrackInfoListener {
    final Audio162568 audio;
    final AudioItem item;

    AudioTrackInfoListener(
        Audio162568 _audio162568,
        AudioItem _item) {
        audio = _audio162568;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast =
            "";
        audio.trackInfoDescription =
            item.description;
        audio.scrollY = 0;
        audio.showingTrackInfo = true;
        // The item is cleared only after its title and description have been copied, so it is null
        // when dialog 2 opens.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
