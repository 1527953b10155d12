package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
  final Audio162613 activity;
  final AudioItem item;

  Audio162613MetadataDownloadListener(Audio162613 screen, AudioItem audioItem) {
    activity = screen;
    item = audioItem;
  }

  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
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
