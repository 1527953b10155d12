/*
 * Replaces progress dialog 3 with track-info dialog 2 for one AudioItem, showing only its title
 * and url and blanking artist, album, genre and comment.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163043ShowTrackInfoRunnable implements Runnable {
  final Audio163043 activity;
  final AudioItem item;

  Audio163043ShowTrackInfoRunnable(Audio163043 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // The task and pending item are cleared, and every field is filled, before showDialog(2) at
    // the end.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.dialogTitle = this.item.title;
    this.activity.dialogArtist = "";
    this.activity.dialogAlbum = "";
    this.activity.dialogGenre = "";
    this.activity.dialogComment = "";
    this.activity.dialogLocation = this.item.url;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
