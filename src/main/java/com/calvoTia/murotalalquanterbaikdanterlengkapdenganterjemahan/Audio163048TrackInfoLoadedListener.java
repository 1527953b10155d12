/*
 * Applies a finished track info lookup: closes dialog 3, clears the task, fills the fields from
 * the item and info, then opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163048TrackInfoLoadedListener implements TrackInfoListener {
   final Audio163048 audio;
   final AudioItem item;

   Audio163048TrackInfoLoadedListener(Audio163048 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null info blanks artist, album and year so an earlier track's values are not shown.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      // The pending item is cleared last, after all fields are set.
      this.audio.pendingTrackItem = null;
      this.audio.showDialog(2);
   }
}
