/*
 * Turns a TrackInfo result for one audio item into Audio163071's track-info fields and then opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result, or are empty strings when it is null.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the track-info fields, then shows dialog 2 after dialog 3 is removed.
 */
final class Audio163071TrackInfoListener implements TrackInfoListener {
    final Audio163071 activity;
    final AudioItem item;

    Audio163071TrackInfoListener(Audio163071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        // Clearing metadataTask drops the activity's reference to the lookup this callback
        // finishes.
        activity.metadataTask = null;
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // pendingTrackInfoItem is cleared only after every field is set, just before the dialog
        // opens.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
