package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 with only the item's title and description, using the same fields and order of
 * steps as TrackInfoReceiver when it gets null info.
 */
final class TrackInfoFallback implements Runnable {
   final Audio162571 activity;
   final AudioItem item;

   TrackInfoFallback(Audio162571 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Removes dialog 3 and stops the lookup and progress updates before filling the fields.
      this.activity.removeDialog(3);
      Audio162571.cancelTrackInfoLookup(this.activity);
      Audio162571.stopProgressUpdates(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio162571.updateTrackInfoDialog(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
