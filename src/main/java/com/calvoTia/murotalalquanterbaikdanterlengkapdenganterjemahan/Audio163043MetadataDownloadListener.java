/*
 * Passes the result of one metadata fetch to its Audio163043 activity. Loaded metadata goes to
 * showTrackInfo together with the item bound at construction, and some errors record the url.
 */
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
  public final void onError(String url, int code) {
    // Only ERROR_BAD_PAGE and ERROR_HTTP store the url in downloadError. The case then falls
    // through to default, which just returns, so every other code is ignored.
    switch (code) {
      case MetadataFetchTask.ERROR_BAD_PAGE:
      case MetadataFetchTask.ERROR_HTTP:
        this.activity.downloadError = url;
      default:
        return;
    } 
  }
}
