package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the item's own title and description with artist, album, year and shoutcast data left
 * blank, used when no track details are available.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio162614 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio162614 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.initializeTrackInfoFields();
        audio.updateMetadataView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.showShoutcastData();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
