package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162627$17 implements TrackInfoListener {
   final Audio162627 this$0;
   final AudioItem val$selectedItem;

   Audio162627$17(Audio162627 activity, AudioItem selectedItem) {
      super();
      this.this$0 = activity;
      this.val$selectedItem = selectedItem;
   }

   /**
    * Dialog 3 is removed and the fields are cleared before they are refilled and dialog 2 is
    * shown. Null info leaves artist, album and comment blank, but title and path still come from
    * the selected item.
    */
   @Override
   public final void onTrackInfoReceived(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoFields();
      this.this$0.infoTitle = this.val$selectedItem.title;
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoComment = info.comment;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoComment = "";
      }

      // Notes are always reset; nothing in TrackInfo fills them.
      this.this$0.infoNotes = "";
      this.this$0.infoPath = this.val$selectedItem.path;
      this.this$0.applyTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.cancelPendingTrackInfo();
      this.this$0.showDialog(2);
   }
}
