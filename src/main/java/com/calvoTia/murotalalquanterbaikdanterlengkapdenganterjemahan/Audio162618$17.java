package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162618$17 implements TrackInfoListener
{
	final Audio162618 this$0;
	private final AudioItem audioItem;
	
	Audio162618$17(Audio162618 audio, AudioItem item)
	{
		this$0 = audio;
		audioItem = item;
	}
	
	// Callback when track metadata info recieved.
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this$0.removeDialog(3);
		
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = audioItem.title;
		// A null info blanks artist, album and year so values from the previous track are not
		// shown.
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		
		this$0.pendingTrackItem = null;
		// All fields and showingTrackInfo are set before the dialog is shown, so it is built from
		// this track's values.
		this$0.showDialog(2);
	}
}
