/*
 * Shows dialog 2 for an item without fetched track info: clears the pending task and item, fills
 * only title and description, blanks the other fields and resets the scroll.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163048ShowTrackInfoRunnable implements Runnable {
   final Audio163048 audio;
   final AudioItem item;

   Audio163048ShowTrackInfoRunnable(Audio163048 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.pendingTrackItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // Blank strings, not null, replace any values left from an earlier item.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
