package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the track-info fields for one audio item and shows dialog 2 in place of dialog 3.
 */
final class Audio163076$17 implements TrackInfoListener {
    final Audio163076 activity;
    final AudioItem audioItem;

    Audio163076$17(Audio163076 audio163076_1, AudioItem audioItem1) {
        activity = audio163076_1;
        audioItem = audioItem1;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio163076.resetTrackInfo(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // audio item.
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
        Audio163076.updateTrackInfoViews(activity);
        // The flag is set after the views are filled and before the layout refresh and the dialog.
        activity.showingTrackInfo = true;
        Audio163076.refreshTrackInfoLayout(activity);
        activity.showDialog(2);
    }
}
