/*
 * Callback that receives TrackInfo for one AudioItem and shows it in dialog 2 of Audio162597.
 * Title and description come from the item, while artist, album and year come from the result or
 * are blanked when it is null.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162597TrackInfoListener implements TrackInfoListener {
   final Audio162597 activity;
   final AudioItem item;

   Audio162597TrackInfoListener(Audio162597 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Replaces progress dialog 3 with info dialog 2. The fields are assigned before
      // bindTrackInfoFields and showDialog so the dialog shows this item.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens dialog 2: artist, album and year become empty strings instead of
      // keeping the previous item's values.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackItem = null;
      this.activity.showDialog(2);
   }
}
