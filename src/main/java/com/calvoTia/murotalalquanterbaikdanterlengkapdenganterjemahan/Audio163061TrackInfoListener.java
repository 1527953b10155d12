/*
 * Applies a completed track-info lookup to an Audio163061 screen: it closes dialog 3, clears
 * infoTask, copies title and description from the item and tags from the TrackInfo, resets the
 * scroll, then clears pendingItem and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163061TrackInfoListener implements TrackInfoListener {
    final Audio163061 owner;

    final AudioItem item;

    Audio163061TrackInfoListener(Audio163061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves the three tag fields empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingItem is cleared only after the fields are set, the reverse of
        // Audio163061ShowTrackInfoRunnable.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
