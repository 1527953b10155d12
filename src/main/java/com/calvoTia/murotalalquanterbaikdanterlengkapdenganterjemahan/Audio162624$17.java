package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio162624 audio;
	final AudioItem item;
	 
	TrackInfoLoadListener(Audio162624 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	/**
	 * A null trackinfo still opens dialog 2. Artist, album and year are set empty, so values from
	 * an earlier track are not shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio162624.access$5100(audio);
		audio.trackTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio162624.access$4900(audio);
		audio.showingTrackInfo = true;
		
		Audio162624.access$5300(audio);
		audio.showDialog(2);
	}
}
