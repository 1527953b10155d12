/*
 * Shows a track-info lookup result on an Audio163051 screen: it closes dialog 3, drops the task
 * reference, fills the info fields from the item and the TrackInfo, scrolls to the top, clears
 * pendingTrackItem and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163051TrackInfoListener
  implements TrackInfoListener
{
  
  final Audio163051 audio;
  final AudioItem item;

  Audio163051TrackInfoListener(final Audio163051 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
	  audio.removeDialog(3);
	  audio.trackInfoTask = null;
	  audio.infoTitle = item.title;
    // With a null TrackInfo, artist, album and year become empty strings.
    if (trackInfo != null) {
    	audio.infoArtist = trackInfo.artist;
    	audio.infoAlbum = trackInfo.album;
    	audio.infoYear = trackInfo.year;
    }
    else {
    	audio.infoArtist = "";
    	audio.infoAlbum = "";
    	audio.infoYear = "";
    }
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.infoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackItem = null;
    audio.showDialog(2);
  }
}
