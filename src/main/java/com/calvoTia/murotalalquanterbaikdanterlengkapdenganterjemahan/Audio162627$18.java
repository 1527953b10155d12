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
      this.this$0.clearTrackInfoFields();
      this.this$0.cancelPendingTrackInfo();
      this.this$0.infoTitle = this.val$selectedItem.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoComment = "";
      this.this$0.infoNotes = "";
      this.this$0.infoPath = this.val$selectedItem.path;
      this.this$0.applyTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
