package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163044$18
  implements Runnable {
  final Audio163044 this$0;
  final AudioItem val$a;
  
  Audio163044$18(final Audio163044 paramAudio163044,
  		           final AudioItem paramAudioItem) {
    this$0 = paramAudio163044;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run() {
  	// Fills the same fields as Audio163044$17 does with null info. It clears gettingTrackItem before
  	// setting them rather than after.
  	this$0.removeDialog(3);
  	this$0.trackInfoTask = null;
  	
  	this$0.gettingTrackItem = null;
  	
  	this$0.trackInfoTitle = val$a.title;
  	this$0.trackInfoArtist = "";
  	this$0.trackInfoAlbum = "";
  	this$0.trackInfoYear = "";
  	this$0.trackInfoShoutcast = "";
  	this$0.trackInfoDescription = val$a.description;
    
    this$0.trackInfoScrollY = 0;
    
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
