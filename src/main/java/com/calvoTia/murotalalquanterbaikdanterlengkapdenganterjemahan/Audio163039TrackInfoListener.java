/*
 * Callback for one AudioItem's track info lookup. It copies the item's title and description, plus
 * the result's artist, album and year, into the Audio163039 activity. It then clears the running
 * task and pending item and shows dialog 2 in place of dialog 3.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163039TrackInfoListener implements TrackInfoListener {
    final Audio163039 outer;
    final AudioItem item;

    Audio163039TrackInfoListener(Audio163039 outer,
                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings, so the dialog never shows
        // stale values.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The stored scroll offset goes back to 0 so it does not carry over from an earlier
        // dialog.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
