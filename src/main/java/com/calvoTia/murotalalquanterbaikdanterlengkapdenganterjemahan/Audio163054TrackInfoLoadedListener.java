/*
 * Callback that takes fetched TrackInfo for an AudioItem and fills the activity's track-info
 * fields, then opens dialog 2 to show them. Title and description always come from the item;
 * artist, album and year come from the TrackInfo. It also closes dialog 3, clears the running task
 * and the pending item, and resets the scroll.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163054TrackInfoLoadedListener implements TrackInfoListener {
    final Audio163054 activity;
    final AudioItem item;

    Audio163054TrackInfoLoadedListener(Audio163054 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo gives the same blank artist, album and year as the fallback runnable,
        // so the dialog still opens.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, whatever the TrackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are set before dialog 2 is shown, so the dialog displays the new values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
