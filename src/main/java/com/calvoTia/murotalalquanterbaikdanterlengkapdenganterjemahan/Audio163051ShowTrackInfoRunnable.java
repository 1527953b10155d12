package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Same result as Audio163051TrackInfoListener with no track info: only the title and description come from item,
 * and the rest are empty.
 */
final class Audio163051ShowTrackInfoRunnable
  implements Runnable
{
  
  final Audio163051 audio;
  final AudioItem item;

  Audio163051ShowTrackInfoRunnable(final Audio163051 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
	  audio.removeDialog(3);
	  audio.trackInfoTask = null;
	  audio.pendingTrackItem = null;
	  audio.infoTitle = item.title;
	  audio.infoArtist = "";
	  audio.infoAlbum = "";
	  audio.infoYear = "";
	  audio.infoShoutcast = "";
	  audio.infoDescription = item.description;
	  audio.infoScrollY = 0;
	  audio.showingTrackInfo = true;
	  audio.showDialog(2);
  }
  
}
