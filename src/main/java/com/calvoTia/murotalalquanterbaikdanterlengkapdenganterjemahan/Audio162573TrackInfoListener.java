package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162573TrackInfoListener implements TrackInfoListener {
    final AudioItem selection;

    Audio162573TrackInfoListener(Audio162573 audio, AudioItem audioitem) {
        super();
        owner = audio;
        selection = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoLoadTask = null;
        owner.trackInfoTitle = selection.title;
        // When trackinfo is null, artist, album and year become empty strings, never null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = selection.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio162573 owner;
}
