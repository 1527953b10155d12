package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163043$18 implements Runnable {
  final Audio163043 activity;
  final AudioItem item;

  Audio163043$18(Audio163043 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio163043.access$5100(this.activity);
    Audio163043.access$5300(this.activity);
    this.activity.dialogTitle = this.item.title;
    this.activity.dialogArtist = "";
    this.activity.dialogAlbum = "";
    this.activity.dialogGenre = "";
    this.activity.dialogComment = "";
    this.activity.dialogLocation = this.item.location;
    Audio163043.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
