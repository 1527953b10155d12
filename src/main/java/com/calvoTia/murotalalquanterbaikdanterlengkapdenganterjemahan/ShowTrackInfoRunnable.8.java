package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio163048 audio;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio163048 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio163048.clearTrackInfoState(this.audio);
      Audio163048.prepareTrackInfoDialog(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio163048.refreshTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
