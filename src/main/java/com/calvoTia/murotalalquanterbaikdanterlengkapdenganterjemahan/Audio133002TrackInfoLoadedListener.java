/*
 * Runs when a track info lookup finishes: it closes dialog 3, clears the activity's running task
 * and pending item, fills the activity's track info fields from the item and, when present, from
 * the TrackInfo, then shows dialog 2 scrolled to the top. A null TrackInfo leaves artist, album
 * and year empty, so the dialog still opens with the item's title and description.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the track info dialog once the track info for an audio item has been
 * looked up.
 */
final class Audio133002TrackInfoLoadedListener implements TrackInfoListener {
    final Audio133002 activity;
    final AudioItem item;
    
	Audio133002TrackInfoLoadedListener(Audio133002 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        
        activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
        
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
        
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(2);
	}
}
