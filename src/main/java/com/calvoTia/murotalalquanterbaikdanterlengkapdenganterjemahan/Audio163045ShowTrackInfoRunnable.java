/*
 * Opens the info dialog of an Audio163045 activity from the item alone: it removes dialog 3, drops
 * the task and fills title and description from the item, with artist, album, year and
 * trackInfoShoutcast empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163045ShowTrackInfoRunnable implements Runnable  
{
    final AudioItem			item;
	final Audio163045		audio;
    
    Audio163045ShowTrackInfoRunnable(Audio163045 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run()
    {
		audio.removeDialog(3);
	
		audio.metadataLoader = null;
		// The pending item is cleared first so that a late result cannot overwrite these values.
		audio.pendingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// New text is shown from its top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
};
