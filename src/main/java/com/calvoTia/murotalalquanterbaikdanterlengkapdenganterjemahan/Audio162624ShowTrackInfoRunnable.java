package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162624ShowTrackInfoRunnable implements Runnable
                {
	final Audio162624 audio;
	final AudioItem item;

	Audio162624ShowTrackInfoRunnable(Audio162624 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
                    /**
                     * Fills the info dialog from the item alone: every field except title and
                     * description is cleared. Unlike Audio162624TrackInfoListener, pendingItem is cleared
                     * before the fields are set.
                     */
                    @Override
                    public final void run()
                    {
                        audio.removeDialog(3);
                        audio.metadataTask = null;
                        audio.pendingItem = null;
                        audio.trackTitle = item.title;
                        audio.trackArtist = "";
                        audio.trackAlbum = "";
                        audio.trackYear = "";
                        audio.trackShoutcast = "";
                        audio.trackDescription = item.description;
                        audio.trackInfoScrollY = 0;
                        audio.showingTrackInfo = true;
                        audio.showDialog(2);
                    }
                }
