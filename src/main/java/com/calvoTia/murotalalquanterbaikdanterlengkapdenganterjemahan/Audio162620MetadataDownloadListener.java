/*
 * Listener for one activity and item. Loaded metadata goes to displayTrackInfo with the item,
 * while errors keep the url in lastBadHtml only for ERROR_HTTP and ERROR_BAD_PAGE; other codes
 * change nothing.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162620MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
  Audio162620MetadataDownloadListener(final Audio162620 owner,
      final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio162620 owner;
  final AudioItem item;

  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata) {
    owner.displayTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String url, final int reason) {
    switch (reason) {
    case MetadataFetchTask.ERROR_HTTP :
    case MetadataFetchTask.ERROR_BAD_PAGE :
      this.owner.lastBadHtml = url;
      break;
    default :
      break;
    }
  }
}
