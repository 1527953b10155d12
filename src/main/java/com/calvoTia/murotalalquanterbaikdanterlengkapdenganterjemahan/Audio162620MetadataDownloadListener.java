package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162620MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
  Audio162620MetadataDownloadListener(final Audio162620 audio162620,
      final AudioItem item) {
    this.owner = audio162620;
    this.item = item;
  }

  final Audio162620 owner;
  final AudioItem item;

  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata) {
    owner.displayTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String html, final int reason) {
    // Only reasons -3 and -1 keep the returned HTML in owner.lastBadHtml; every other reason is
    // ignored.
    switch (reason) {
    case -3 :
    case -1 :
      this.owner.lastBadHtml = html;
      break;
    default :
      break;
    }
  }
}
