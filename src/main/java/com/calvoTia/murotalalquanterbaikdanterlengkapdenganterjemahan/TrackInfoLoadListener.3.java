package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio162623 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio162623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.removeOldDialog();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showTrackInfoBrightnessFix();
        activity.showDialog(2);
    }
}
