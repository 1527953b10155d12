package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows dialog 2 using only the item's title and description, with every other track info field
 * blanked.
 */
final class Audio163045$18 implements Runnable  
{
    final AudioItem			item;
	final Audio163045		audio;
    
    Audio163045$18(Audio163045 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run()
    {
		audio.removeDialog(3);
	
		audio.clearUpTrackInfoVars();
		// The lookup is cancelled first so that a late result cannot overwrite these values.
		audio.cancelTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoUrl();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
};
