package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163088MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
	final AudioItem item;
    final Audio163088 activity;

    Audio163088MetadataDownloadListener(Audio163088 audio, AudioItem audioItem) {
      activity = audio;
      item = audioItem;
    }

    /**
     * Forwards the metadata together with the item this listener was created for.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
      activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
      // keep the url for these result codes
      switch (errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url. Any other code leaves the previous lastMetadataHtml
        // unchanged.
        case MetadataFetchTask.ERROR_HTTP:
        case MetadataFetchTask.ERROR_BAD_PAGE:
          activity.lastMetadataHtml = url;
          break;
        default:
          break;
      }
    }
}
