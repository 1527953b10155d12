/*
 * Receives track tags for one item and shows them on an Audio162623 screen. It closes the progress
 * dialog, clears the task and the pending item, fills the info fields, and then opens the info
 * dialog (2).
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162623TrackInfoLoadListener implements TrackInfoListener {
    final Audio162623 activity;
    final AudioItem item;

    Audio162623TrackInfoLoadListener(Audio162623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackItem = null;
        activity.showDialog(2);
    }
}
