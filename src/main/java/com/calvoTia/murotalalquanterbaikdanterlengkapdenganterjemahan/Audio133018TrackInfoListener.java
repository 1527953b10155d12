/*
 * Applies a finished track info lookup for one item to an Audio133018 activity and opens dialog 2.
 * Dialog 3 is discarded and the task reference cleared first. The title and description come from
 * the item. Artist, album and year are copied from trackInfo, or set to empty strings when it is
 * null, so no value from an earlier track survives, and the Shoutcast text is always empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133018TrackInfoListener implements TrackInfoListener {
    final Audio133018 activity;
    final AudioItem item;

    Audio133018TrackInfoListener(Audio133018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared here. Audio133018ShowTrackInfoRunnable clears it first and sets the
        // flag afterwards.
        this.activity.showingTrackInfo = true;
        this.activity.pendingInfoItem = null;
        this.activity.showDialog(2);
    }
}
