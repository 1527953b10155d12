/*
 * Listener bound to one activity and item for a metadata fetch. A successful load hands the item
 * and metadata to the activity's showTrackInfo, while an error records the url in lastBadHtml for
 * just two codes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162613MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
  final Audio162613 activity;
  final AudioItem item;

  Audio162613MetadataDownloadListener(Audio162613 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  /**
   * Only ERROR_BAD_PAGE and ERROR_HTTP fall through to store the message. Every other code is ignored.
   */
  public final void onError(String url, int code)
  {
    switch (code)
    {
    default:
      return;
    case MetadataFetchTask.ERROR_BAD_PAGE:
    // This empty case drops out of the switch to the store below.
    case MetadataFetchTask.ERROR_HTTP:
    }
    this.activity.lastBadHtml = url;
  }
}
