package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

   // Shows the track info dialog once the metadata has been fetched.
   final class Audio162553MetadataListener implements MetadataFetchTask.DownloadListener {

     Audio162553MetadataListener(
         final Audio162553 outer,
         final AudioItem audioItem) {
       this.outer = outer;
       this.audioItem = audioItem;
     }

     @Override
     public final void onError(final String url, final int code) {
       // Only ERROR_HTTP and ERROR_BAD_PAGE store the url on outer.lastHtml. Other codes keep
       // the previous value.
       switch (code) {
       case MetadataFetchTask.ERROR_HTTP:
       case MetadataFetchTask.ERROR_BAD_PAGE:
         outer.lastHtml = url;
         break;
       default:
         break;
       }
     }

     @Override
     public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
       outer.showTrackInfoDialog(audioItem, trackMetadata);
     }

     final Audio162553 outer;
     final AudioItem audioItem;
   }
