package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162627TrackInfoListener implements TrackInfoListener {
   final Audio162627 activity;
   final AudioItem selectedItem;

   Audio162627TrackInfoListener(Audio162627 activity, AudioItem selectedItem) {
      super();
      this.activity = activity;
      this.selectedItem = selectedItem;
   }

   /**
    * Dialog 3 is removed and the fields are cleared before they are refilled and dialog 2 is
    * shown. Null info leaves artist, album and year blank, but title and path still come from
    * the selected item.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.selectedItem.title;
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Notes are always reset; nothing in TrackInfo fills them.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.selectedItem.url;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackInfoItem = null;
      this.activity.showDialog(2);
   }
}
