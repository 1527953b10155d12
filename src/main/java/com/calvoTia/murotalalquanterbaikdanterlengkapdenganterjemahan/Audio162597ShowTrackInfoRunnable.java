/*
 * Fallback Runnable for Audio162597 that closes dialog 3 and opens dialog 2 using only the item's
 * title and description.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162597ShowTrackInfoRunnable implements Runnable {
   final Audio162597 activity;
   final AudioItem item;

   Audio162597ShowTrackInfoRunnable(Audio162597 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback that shows dialog 2 with only the item's title and description, clearing the
      // other fields.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      // pendingTrackItem is cleared here before the fields are filled, whereas
      // Audio162597TrackInfoListener clears it only after showingTrackInfo is set.
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The scroll offset starts at 0 for each item shown.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
