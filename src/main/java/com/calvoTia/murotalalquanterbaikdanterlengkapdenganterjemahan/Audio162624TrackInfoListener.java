package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162624TrackInfoListener implements TrackInfoListener
{
	final Audio162624 audio;
	final AudioItem item;
	 
	Audio162624TrackInfoListener(Audio162624 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	/**
	 * A null trackInfo still opens dialog 2. Artist, album and year are set empty, so values from
	 * an earlier track are not shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackTitle = item.title;
		if(trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
