/*
 * Finishes a track info request for an Audio163043 activity: it removes dialog 3, drops the
 * finished task, fills the dialog fields from the item's title and url and the result's artist,
 * album and genre, clears trackInfoItem and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163043TrackInfoListener implements TrackInfoListener {
  final Audio163043 activity;
  final AudioItem item;

  Audio163043TrackInfoListener(Audio163043 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.dialogTitle = this.item.title;
    // A null result still opens dialog 2, with those three fields empty.
    if (info != null) {
      this.activity.dialogArtist = info.artist;
      this.activity.dialogAlbum = info.album;
      this.activity.dialogGenre = info.genre;
    } else {
      this.activity.dialogArtist = "";
      this.activity.dialogAlbum = "";
      this.activity.dialogGenre = "";
    } 
    this.activity.dialogComment = "";
    this.activity.dialogLocation = this.item.url;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoItem = null;
    this.activity.showDialog(2);
  }
}
