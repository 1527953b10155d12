package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

   // Shows the track info dialog with the fetched track info.
   final class Audio162553TrackInfoListener implements TrackInfoListener {

     Audio162553TrackInfoListener(
         final Audio162553 audio162553,
         final AudioItem audio) {
       outer = audio162553;
       audioItem = audio;
     }

     @Override
     public final void onTrackInfo(final TrackInfo trackInfo) {
       outer.removeDialog(3);
       outer.hideTrackInfoProgress();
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
       // All fields are set before updateTrackInfoViews, so the views show this item.
       outer.updateTrackInfoViews();
       outer.showingTrackInfo = true;
       outer.prepareTrackInfoDialog();
       outer.showDialog(2);
     }

     final Audio162553 outer;
     final AudioItem audioItem;
   }
