package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162627$18 implements Runnable {
   final Audio162627 this$0;
   final AudioItem val$selectedItem;

   Audio162627$18(Audio162627 activity, AudioItem selectedItem) {
      super();
      this.this$0 = activity;
      this.val$selectedItem = selectedItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$selectedItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$selectedItem.url;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
