/*
 * Opens the info dialog (2) on an Audio162627 screen from the selected item alone. It first closes
 * dialog 3 and clears the task and the pending item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162627ShowTrackInfoRunnable implements Runnable {
   final Audio162627 activity;
   final AudioItem selectedItem;

   Audio162627ShowTrackInfoRunnable(Audio162627 activity, AudioItem selectedItem) {
      super();
      this.activity = activity;
      this.selectedItem = selectedItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.selectedItem.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      // The description field is filled with the item's url, so the dialog shows that address as
      // its description text.
      this.activity.trackInfoDescription = this.selectedItem.url;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
