package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163044$17
  implements TrackInfoListener {
  final Audio163044 this$0;
  final AudioItem val$a;
  
  Audio163044$17(final Audio163044 paramAudio163044,
  		              final AudioItem paramAudioItem) {
    this$0 = paramAudio163044;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo paramTrackInfo) {
  	// Dialog 3 is removed before dialog 2 is shown.
  	this$0.removeDialog(3);
  	this$0.trackInfoTask = null;
  	
  	this$0.trackInfoTitle = val$a.title;
  	
    // Null track info blanks artist, album and year so values from an earlier item are not shown.
    if (paramTrackInfo != null) {
    	this$0.trackInfoArtist = paramTrackInfo.artist;
    	this$0.trackInfoAlbum = paramTrackInfo.album;
    	this$0.trackInfoYear = paramTrackInfo.year;
    }
    else {
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    }
    
    // Shoutcast is always blank, and title and description always come from the item.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    
    this$0.trackInfoScrollY = 0;
    
    this$0.showingTrackInfo = true;
    
    this$0.gettingTrackItem = null;
    
    this$0.showDialog(2);
  }
}
