package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133018$18 implements Runnable {
    final Audio133018 activity;
    final AudioItem item;

    Audio133018$18(Audio133018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio133018.clearTrackInfo(this.activity);
        // Runs before the fields are filled and before trackInfoReady is set.
        Audio133018.refreshTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackNotes = "";
        this.activity.trackDescription = this.item.description;
        Audio133018.applyTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
