package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Forwards loaded metadata to the track info display. Response ERROR_HTTP and ERROR_BAD_PAGE keep the message as
 * lastErrorHtml; other codes are ignored.
 */
final class Audio163048AudioDownloadListener implements MetadataFetchTask.DownloadListener {
   final Audio163048 audio;
   final AudioItem item;

   Audio163048AudioDownloadListener(Audio163048 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code) {
      switch(code) {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_BAD_PAGE:
         this.audio.lastErrorHtml = url;
      default:
      }
   }
}
