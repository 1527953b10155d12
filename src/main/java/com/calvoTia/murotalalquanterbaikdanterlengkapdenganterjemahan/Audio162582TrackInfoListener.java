/*
 * Turns one track-info result for an AudioItem into the fields Audio162582 shares for dialog 2 and
 * then shows that dialog, removing dialog 3 and clearing trackInfoTask and pendingTrackItem on the
 * way.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162582TrackInfoListener implements TrackInfoListener {

    final Audio162582 activity;
    final AudioItem item;

    Audio162582TrackInfoListener(Audio162582 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Same sequence as the fallback in Audio162582ShowTrackInfoRunnable. Here artist, album and year come from
        // the result.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings so a previous track's artist,
        // album and year are not kept.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always emptied here, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
