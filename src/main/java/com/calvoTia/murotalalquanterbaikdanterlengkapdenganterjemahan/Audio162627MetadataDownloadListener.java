package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands downloaded metadata to the activity. For ERROR_HTTP and ERROR_BAD_PAGE it keeps the returned html
 * in lastBadHtml; other codes are ignored.
 */
final class Audio162627MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
   final Audio162627 activity;
   final AudioItem selectedItem;

   Audio162627MetadataDownloadListener(Audio162627 activity, AudioItem selectedItem) {
      super();
      this.activity = activity;
      this.selectedItem = selectedItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.showTrackInfoDialogDeferred(this.selectedItem, metadata);
   }

   @Override
   public final void onError(String url, int errorCode) {
      switch(errorCode) {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_BAD_PAGE:
         this.activity.lastBadHtml = url;
      default:
      }
   }
}
