package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadedListener implements TrackInfoListener {
   final Audio163048 audio;
   final AudioItem item;

   TrackInfoLoadedListener(Audio163048 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      Audio163048.clearTrackInfoState(this.audio);
      this.audio.trackInfoTitle = this.item.title;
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
      Audio163048.refreshTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      Audio163048.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
   }
}
