package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

   // Shows the track info dialog with the fetched track info.
   final class Audio162553TrackInfoListener implements TrackInfoListener {

     Audio162553TrackInfoListener(
         final Audio162553 outer,
         final AudioItem audioItem) {
       this.outer = outer;
       this.audioItem = audioItem;
     }

     @Override
     public final void onTrackInfo(final TrackInfo trackInfo) {
       outer.removeDialog(3);
       outer.trackInfoTask = null;
       outer.trackTitle = audioItem.title;
       // A null trackInfo still shows the dialog. Artist, album and year are blanked so values
       // from an earlier track are not kept.
       if (trackInfo != null) {
         outer.trackArtist = trackInfo.artist;
         outer.trackAlbum = trackInfo.album;
         outer.trackYear = trackInfo.year;
       }
       else {
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackYear = "";
       }
       outer.trackShoutcast = "";
       outer.trackDescription = audioItem.description;
       // All fields are set before the dialog is shown, so it shows this item.
       outer.scrollPosition = 0;
       outer.showingTrackInfo = true;
       outer.pendingTrackItem = null;
       outer.showDialog(2);
     }

     final Audio162553 outer;
     final AudioItem audioItem;
   }
