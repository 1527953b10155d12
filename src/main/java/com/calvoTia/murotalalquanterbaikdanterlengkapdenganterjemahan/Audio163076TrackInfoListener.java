/*
 * Delivers a track info lookup result for one AudioItem to the Audio163076 owner. It closes dialog
 * 3, clears trackInfoTask and then trackInfoItem, and fills the shared trackInfo fields from the
 * item and the result. Dialog 2 is shown only after every field is set.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163076TrackInfoListener implements TrackInfoListener {
    final Audio163076 activity;
    final AudioItem audioItem;

    Audio163076TrackInfoListener(Audio163076 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year instead of keeping the values of an earlier
        // track.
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
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        // The flag is set after the fields are filled and before the pending item is cleared and the
        // dialog shown.
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
