package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Hands downloaded metadata to the activity. For error codes -3 and -1 it keeps the returned html
 * in lastBadHtml; other codes are ignored.
 */
final class Audio162627$16 implements MetadataFetchTask.DownloadListener {
   final Audio162627 this$0;
   final AudioItem val$selectedItem;

   Audio162627$16(Audio162627 activity, AudioItem selectedItem) {
      super();
      this.this$0 = activity;
      this.val$selectedItem = selectedItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.this$0.showTrackInfoDialogDeferred(this.val$selectedItem, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }
}
