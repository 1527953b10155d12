package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the item's title and description with every looked-up field blank.
 */
final class Audio163053$18 implements Runnable {
    final Audio163053 audio;
    final AudioItem item;

    Audio163053$18(Audio163053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio163053.resetTrackInfo(audio);
        // Unlike Audio163053$17, the state update runs before the fields are filled and before
        // showingTrackInfo is set to true.
        Audio163053.updateTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio163053.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
