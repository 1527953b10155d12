package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162597$18 implements Runnable {
   final Audio162597 this$0;
   final AudioItem item;

   Audio162597$18(Audio162597 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback that shows dialog 2 with only the item's title and description, clearing the
      // other fields.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
