package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the track info fields for the item and switches from dialog 3 to dialog 2.
 */
final class Audio163053$17 implements TrackInfoListener {
    final Audio163053 audio;
    final AudioItem item;

    Audio163053$17(Audio163053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);

        // Fields are reset before the title is set, so nothing from an earlier item remains.
        Audio163053.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;

        // A null trackinfo yields empty strings rather than nulls in the views.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio163053.updateTrackInfoViews(audio);
        // Set before updateTrackInfoState so the state update sees it.
        audio.showingTrackInfo = true;
        Audio163053.updateTrackInfoState(audio);
        audio.showDialog(2);
    }
}
