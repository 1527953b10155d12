package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613$16 implements MetadataFetchTask.DownloadListener {
  final Audio162613 this$0;
  final AudioItem val$item;

  Audio162613$16(Audio162613 paramAudio162613, AudioItem paramAudioItem) {
    this$0 = paramAudio162613;
    val$item = paramAudioItem;
  }

  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackMetadata);
  }

  /**
   * Only codes -1 and -3 fall through to store the message. Every other code is ignored.
   */
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
