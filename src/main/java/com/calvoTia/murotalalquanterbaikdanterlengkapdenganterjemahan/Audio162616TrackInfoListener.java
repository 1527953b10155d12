/*
 * Copies a completed track info lookup for one item onto the owner and opens dialog 2 after
 * removing dialog 3. Artist, album and year come from the result, or are empty when it is null.
 * trackInfoTask and trackInfoItem are both cleared.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162616TrackInfoListener implements TrackInfoListener {
    final Audio162616 outer;
    final AudioItem item;

    Audio162616TrackInfoListener(Audio162616 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is set.
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
