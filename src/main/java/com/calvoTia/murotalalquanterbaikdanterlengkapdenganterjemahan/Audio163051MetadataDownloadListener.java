/*
 * Receives the outcome of a metadata fetch for one item; success goes to the activity's
 * showTrackInfo, while HTTP and bad-page errors keep the url in lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands downloaded metadata for item to audio.showTrackInfo.
 */
final class Audio163051MetadataDownloadListener
  implements MetadataFetchTask.DownloadListener
{
  
  final Audio163051 audio;
  final AudioItem item;

  Audio163051MetadataDownloadListener(final Audio163051 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata) {
	  audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String url, final int code) {
    // Any other error code is ignored, leaving lastHtml as it was.
    switch (code) {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_BAD_PAGE:
        audio.lastHtml = url;
        break;
      default:
        break;
    }
  }
}
