/*
 * Applies a track-info lookup result for one AudioItem to an Audio163062 screen. It closes dialog
 * 3, drops the task reference, fills the fields from the item and the TrackInfo, sets
 * showingTrackInfo, and clears pendingTrackInfoItem just before opening dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163062TrackInfoListener implements TrackInfoListener {
    final Audio163062 outer;
    final AudioItem item;

    Audio163062TrackInfoListener(Audio163062 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Without a TrackInfo, artist, album and year are set to empty strings so no null reaches
        // the fields.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is assigned first so the dialog shows this track rather than the previous
        // one, from the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared after the fields, whereas Audio163062ShowTrackInfoRunnable clears it before
        // them.
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
