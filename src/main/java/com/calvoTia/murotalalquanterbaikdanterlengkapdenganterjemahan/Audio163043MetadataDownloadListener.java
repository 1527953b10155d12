package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163043MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
  final Audio163043 activity;
  final AudioItem item;

  Audio163043MetadataDownloadListener(Audio163043 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -1 and -3 store the message. Every code then falls through to return.
    switch (code) {
      case -1:
      case -3:
        this.activity.downloadError = message;
      default:
        return;
    } 
  }
}
