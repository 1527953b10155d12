package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613$17 implements TrackInfoListener {
  final Audio162613 this$0;
  final AudioItem val$item;

  Audio162613$17(Audio162613 paramAudio162613, AudioItem paramAudioItem) {
    this$0 = paramAudio162613;
    val$item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed first. Dialog 2 is shown only after every field is set.
   */
  public final void onTrackInfo(TrackInfo paramTrackInfo) { this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared here, whether or not track info arrived.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
