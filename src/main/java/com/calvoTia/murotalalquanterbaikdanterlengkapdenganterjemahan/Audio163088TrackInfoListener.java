/*
 * Fills the activity's track info fields from the item and, when present, the fetched TrackInfo,
 * then swaps dialog 3 for dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163088TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
    final Audio163088 activity;

    Audio163088TrackInfoListener(Audio163088 audio, AudioItem audioItem) {
      activity = audio;
      item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The scroll position is reset after every
     * trackInfo field is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
      activity.removeDialog(3);
      activity.metadataTask = null;

      activity.trackInfoTitle = item.title;
      // A null info sets artist, album and year to empty strings rather than copying from it.
      if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
      } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      // Shoutcast is always empty on this path, whatever info holds.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;

      // The pending item is cleared only after every field is set, just before dialog 2 is shown.
      activity.pendingTrackInfoItem = null;

      activity.showDialog(2);
    }
}
