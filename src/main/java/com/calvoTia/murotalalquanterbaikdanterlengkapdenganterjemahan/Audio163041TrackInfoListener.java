/*
 * Fills the Audio163041 track info fields for one item from a lookup result and then shows dialog
 * 2. A null result still shows the dialog, with artist, album and year set to empty strings.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163041TrackInfoListener implements TrackInfoListener {

	Audio163041TrackInfoListener(Audio163041 parent, AudioItem item) {
		this.owner = parent; this.item = item; 
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;			
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared only after showingTrackInfo is set, just before dialog 2 is
		// shown.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
	
	final Audio163041 owner;
	final AudioItem item; 
}
