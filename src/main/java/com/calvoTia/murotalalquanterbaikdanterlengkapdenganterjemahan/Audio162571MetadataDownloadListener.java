package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata to the activity and keeps the url from certain failures.
 */
final class Audio162571MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
   final Audio162571 activity;
   final AudioItem item;

   Audio162571MetadataDownloadListener(Audio162571 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code) {
      // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastBadHtml. Every other code is ignored.
      switch(code) {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_BAD_PAGE:
         this.activity.lastBadHtml = url;
      default:
      }
   }
}
