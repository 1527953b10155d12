/*
 * Finishes a track info request for an Audio163045 activity: removes dialog 3, drops the task,
 * fills the fields from the item and the result, clears pendingTrackInfo and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Track Info Listener
final class Audio163045TrackInfoListener implements TrackInfoListener
{
    final AudioItem			item;

    final Audio163045		audio;
    
    Audio163045TrackInfoListener(Audio163045 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
		audio.removeDialog(3);
		audio.metadataLoader = null;
	
		{
			audio.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year empty; title and
			// description come from the item.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
	    		audio.trackInfoArtist = "";
	    		audio.trackInfoAlbum = "";
	    		audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
	    		
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.pendingTrackInfo = null;
			audio.showDialog(2);
		}
    }
};
