package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162618$18 implements Runnable
{
	final Audio162618 this$0;
	private final AudioItem audioItem;
	
	Audio162618$18(Audio162618 audio, AudioItem item)
	{
		this$0 = audio;
		audioItem = item;
	}
	
	@Override
	public final void run()
	{
		// This is the no-info path: only the title and description come from the item, and every
		// other field is blank.
		this$0.removeDialog(3);
		
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// The fields must be filled in before showDialog(2) for the dialog to show them.
		this$0.showDialog(2);
	}
}
