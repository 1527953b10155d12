package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio162623 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio162623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeOldDialog();
        this.activity.showTrackInfoBrightnessFix();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
