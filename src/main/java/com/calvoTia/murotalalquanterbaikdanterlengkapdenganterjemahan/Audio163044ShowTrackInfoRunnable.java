package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163044ShowTrackInfoRunnable
  implements Runnable {
  final Audio163044 activity;
  final AudioItem item;
  
  Audio163044ShowTrackInfoRunnable(final Audio163044 activity,
  		           final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
  	// Fills the same fields as Audio163044TrackInfoListener does with null info. It clears gettingTrackItem before
  	// setting them rather than after.
  	activity.removeDialog(3);
  	activity.trackInfoTask = null;
  	
  	activity.gettingTrackItem = null;
  	
  	activity.trackInfoTitle = item.title;
  	activity.trackInfoArtist = "";
  	activity.trackInfoAlbum = "";
  	activity.trackInfoYear = "";
  	activity.trackInfoShoutcast = "";
  	activity.trackInfoDescription = item.description;
    
    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
