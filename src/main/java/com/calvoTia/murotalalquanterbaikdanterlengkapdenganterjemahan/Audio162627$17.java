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
    * shown. Null info leaves artist, album and year blank, but title and path still come from
    * the selected item.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoTitle = this.val$selectedItem.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Notes are always reset; nothing in TrackInfo fills them.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$selectedItem.url;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrackInfoItem = null;
      this.this$0.showDialog(2);
   }
}
