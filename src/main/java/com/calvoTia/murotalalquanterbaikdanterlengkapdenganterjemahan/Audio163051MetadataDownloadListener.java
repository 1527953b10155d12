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
  public final void onMetadataLoaded(final TrackMetadata t) {
	  audio.showTrackInfo(item, t);
  }

  @Override
  public final void onError(final String html, final int event) {
    // Only events -3 and -1 keep the HTML; every other error event is dropped.
    switch (event) {
      case -3:
      case -1:
        audio.lastHtml = html;
        break;
      default:
        break;
    }
  }
}
