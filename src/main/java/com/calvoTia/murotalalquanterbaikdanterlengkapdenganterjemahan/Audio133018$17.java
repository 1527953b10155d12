package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133018$17 implements TrackInfoListener {
    final Audio133018 activity;
    final AudioItem item;

    Audio133018$17(Audio133018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio133018.clearTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackNotes = "";
        this.activity.trackDescription = this.item.description;
        Audio133018.applyTrackInfo(this.activity);
        // Set before refreshTrackInfo here. Audio133018$18 refreshes first and sets the flag
        // afterwards.
        this.activity.trackInfoReady = true;
        Audio133018.refreshTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
