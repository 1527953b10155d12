package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613ShowTrackInfoRunnable implements Runnable {
  final Audio162613 activity;
  final AudioItem item;

  Audio162613ShowTrackInfoRunnable(Audio162613 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Same result as a null TrackInfo, except trackInfoItem is cleared before the fields are set.
   * Dialog 2 is opened last.
   */
  public final void run() { this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
