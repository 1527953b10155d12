/*
 * Completes a track info request on an Audio162544 for the item given at construction. It removes
 * dialog 3 and clears trackInfoTask and pendingTrackItem. It copies the item's title and
 * description and the TrackInfo's artist, album and year, using empty strings for a null
 * TrackInfo. It then blanks the shoutcast text, resets the scroll to 0 and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162544TrackInfoListener implements TrackInfoListener {
    final Audio162544 audio;
    final AudioItem item;

Audio162544TrackInfoListener (Audio162544 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
