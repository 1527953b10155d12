/*
 * Listener for one activity and item that receives a TrackInfo result. It drops the task
 * reference, copies the item's title and description plus any artist, album and year, resets
 * scroll and the pending item, then opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613TrackInfoListener implements TrackInfoListener {
  final Audio162613 activity;
  final AudioItem item;

  Audio162613TrackInfoListener(Audio162613 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Dialog 3 is removed first. Dialog 2 is shown only after every field is set.
   */
  public final void onTrackInfo(TrackInfo trackInfo) { this.activity.removeDialog(3);
    // The lookup has finished, so the task reference is dropped.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared here, whether or not track info arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Each track shown starts the dialog text at scroll offset 0.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
