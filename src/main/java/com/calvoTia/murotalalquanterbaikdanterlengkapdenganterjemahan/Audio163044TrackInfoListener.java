package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163044TrackInfoListener
  implements TrackInfoListener {
  final Audio163044 activity;
  final AudioItem item;
  
  Audio163044TrackInfoListener(final Audio163044 paramAudio163044,
  		              final AudioItem paramAudioItem) {
    activity = paramAudio163044;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo paramTrackInfo) {
  	// Dialog 3 is removed before dialog 2 is shown.
  	activity.removeDialog(3);
  	activity.trackInfoTask = null;
  	
  	activity.trackInfoTitle = item.title;
  	
    // Null track info blanks artist, album and year so values from an earlier item are not shown.
    if (paramTrackInfo != null) {
    	activity.trackInfoArtist = paramTrackInfo.artist;
    	activity.trackInfoAlbum = paramTrackInfo.album;
    	activity.trackInfoYear = paramTrackInfo.year;
    }
    else {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    
    // Shoutcast is always blank, and title and description always come from the item.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    
    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    
    activity.gettingTrackItem = null;
    
    activity.showDialog(2);
  }
}
