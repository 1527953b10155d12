package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
  final Audio162613 activity;
  final AudioItem item;

  Audio162613MetadataDownloadListener(Audio162613 paramAudio162613, AudioItem paramAudioItem) {
    activity = paramAudio162613;
    item = paramAudioItem;
  }

  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }

  /**
   * Only codes -1 and -3 fall through to store the message. Every other code is ignored.
   */
  public final void onError(String url, int code)
  {
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = url;
  }
}
