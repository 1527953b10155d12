/*
 * Finishes a track info request for an Audio163044 activity: it removes dialog 3, drops the task,
 * fills the info fields from the item's title and description and the result's artist, album and
 * year, clears gettingTrackItem and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163044TrackInfoListener
  implements TrackInfoListener {
  final Audio163044 activity;
  final AudioItem item;
  
  Audio163044TrackInfoListener(final Audio163044 activity,
  		              final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
  	activity.removeDialog(3);
  	activity.trackInfoTask = null;
  	
  	activity.trackInfoTitle = item.title;
  	
    // A null result still opens the dialog, with artist, album and year empty.
    if (trackInfo != null) {
    	activity.trackInfoArtist = trackInfo.artist;
    	activity.trackInfoAlbum = trackInfo.album;
    	activity.trackInfoYear = trackInfo.year;
    }
    else {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    
    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    
    activity.gettingTrackItem = null;
    
    activity.showDialog(2);
  }
}
