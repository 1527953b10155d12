package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** Shows the track info dialog with only the audio item's own details. */
final class Audio133002TrackInfoFallbackRunnable implements Runnable {
    final Audio133002 activity;
    final AudioItem item;
    
    Audio133002TrackInfoFallbackRunnable(Audio133002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
        
		activity.trackInfoTask = null;
		activity.pendingInfoItem = null;

		// Sets the same fields as Audio133002TrackInfoLoadedListener does for null track info, so both paths
		// show the same dialog contents.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
