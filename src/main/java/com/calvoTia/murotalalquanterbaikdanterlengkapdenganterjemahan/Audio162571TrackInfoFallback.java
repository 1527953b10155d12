/*
 * Fills the activity's track-info fields from the item alone, using its title and description and
 * blanking artist, album, year and Shoutcast, then shows dialog 2. It is used when no looked-up
 * details are available.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162571TrackInfoFallback implements Runnable {
   final Audio162571 activity;
   final AudioItem item;

   Audio162571TrackInfoFallback(Audio162571 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Removes dialog 3 and clears the lookup and its pending item before filling the fields.
      this.activity.removeDialog(3);
      this.activity.infoLoadTask = null;
      this.activity.pendingInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The scroll position is reset so the dialog opens at the top instead of where an earlier
      // track's info was left.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
