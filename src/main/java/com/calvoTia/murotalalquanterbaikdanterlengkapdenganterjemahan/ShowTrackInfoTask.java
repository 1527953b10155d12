package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is cleared.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio163050 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio163050 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        // Visibility is updated before the fields are filled in, which is the reverse of
        // TrackInfoLoadedListener.
        audio.updateTrackInfoVisibility();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
