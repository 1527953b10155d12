package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613$16 implements MetadataTask.DownloadListener {
  final Audio162613 this$0;
  final AudioItem val$item;

  Audio162613$16(Audio162613 paramAudio162613, AudioItem paramAudioItem) {
    this$0 = paramAudio162613;
    val$item = paramAudioItem;
  }

  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    Audio162613.access$3100(this.this$0, this.val$item, paramTrackMetadata);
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
    this.this$0.metadataErrorMessage = paramString;
  }
}
