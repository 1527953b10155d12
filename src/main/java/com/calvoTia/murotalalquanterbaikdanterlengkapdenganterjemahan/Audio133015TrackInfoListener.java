/*
 * Fills an Audio133015 activity's track info fields when a lookup for one item finishes, then
 * shows dialog 2 from them. Title and description always come from the bound item. Artist, album
 * and year come from the result when there is one and are blanked otherwise, and the Shoutcast
 * text is always blank. The running task and the pending item references on the activity are both
 * cleared along the way.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio133015TrackInfoListener implements TrackInfoListener {
    final Audio133015 activity;
    final AudioItem item;

    Audio133015TrackInfoListener(Audio133015 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown at the end.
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
        // Set before the pending item is cleared and dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
