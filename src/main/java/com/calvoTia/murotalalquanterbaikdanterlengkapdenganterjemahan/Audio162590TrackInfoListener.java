/*
 * Fills the fields Audio162590 shares for dialog 2 from one track-info result and its AudioItem,
 * then shows that dialog after removing dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162590TrackInfoListener implements TrackInfoListener {
    final Audio162590 owner;
    final AudioItem item;
    Audio162590TrackInfoListener (final Audio162590 audio, final AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year become empty strings rather
        // than keeping an earlier track's values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before the pending item is cleared.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
