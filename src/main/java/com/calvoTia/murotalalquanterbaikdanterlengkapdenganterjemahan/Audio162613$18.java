package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613$18 implements Runnable {
  final Audio162613 this$0;
  final AudioItem val$item;

  Audio162613$18(Audio162613 paramAudio162613, AudioItem paramAudioItem) {
    this$0 = paramAudio162613;
    val$item = paramAudioItem;
  }

  /**
   * Same result as a null TrackInfo, except trackInfoItem is cleared before the fields are set.
   * Dialog 2 is opened last.
   */
  public final void run() { this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
