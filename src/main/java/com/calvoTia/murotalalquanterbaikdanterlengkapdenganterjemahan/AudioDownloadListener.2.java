package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Forwards loaded metadata to the track info display. Response codes -3 and -1 keep the message as
 * lastErrorHtml; other codes are ignored.
 */
final class AudioDownloadListener implements MetadataTask.DownloadListener {
   final Audio163048 audio;
   final AudioItem item;

   AudioDownloadListener(Audio163048 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      Audio163048.showTrackInfo(this.audio, this.item, metadata);
   }

   @Override
   public final void onResponse(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.lastErrorHtml = message;
      default:
      }
   }
}
