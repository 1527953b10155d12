package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class ShowTrackInfoRunnable implements Runnable
                {
	final Audio162624 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio162624 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
                    /**
                     * Fills the info dialog from the item alone: every field except title and
                     * description is cleared. Unlike TrackInfoLoadListener, access$5300 runs
                     * before the fields are set.
                     */
                    @Override
                    public final void run()
                    {
                        audio.removeDialog(3);
                        Audio162624.access$5100(audio);
                        Audio162624.access$5300(audio);
                        audio.trackTitle = item.title;
                        audio.trackArtist = "";
                        audio.trackAlbum = "";
                        audio.trackYear = "";
                        audio.trackShoutcast = "";
                        audio.trackDescription = item.description;
                        Audio162624.access$4900(audio);
                        audio.showingTrackInfo = true;
                        audio.showDialog(2);
                    }
                }
