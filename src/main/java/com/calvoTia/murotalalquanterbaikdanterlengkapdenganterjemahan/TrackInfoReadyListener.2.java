package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio162614 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio162614 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.initializeTrackInfoFields();
        audio.trackInfoTitle = item.title;

        // A null ti blanks artist, album and year instead of leaving values from an earlier track.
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

        audio.showShoutcastData();

        // Set before updateMetadataView, so the view update already sees the track info as
        // showing.
        audio.showingTrackInfo = true;
        audio.updateMetadataView();
        audio.showDialog(2);
    }
}
