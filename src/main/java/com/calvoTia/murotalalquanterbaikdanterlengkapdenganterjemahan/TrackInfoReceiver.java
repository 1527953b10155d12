package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoReceiver implements TrackInfoListener {
   final Audio162571 activity;
   final AudioItem item;

   TrackInfoReceiver(Audio162571 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and the lookup cleared before dialog 2 is shown with the results.
      this.activity.removeDialog(3);
      this.activity.infoLoadTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info gives empty strings instead of nulls for artist, album and year.
      if (info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // The flag is set and the pending item cleared before dialog 2 is shown.
      this.activity.showingTrackInfo = true;
      this.activity.pendingInfoItem = null;
      this.activity.showDialog(2);
   }
}
