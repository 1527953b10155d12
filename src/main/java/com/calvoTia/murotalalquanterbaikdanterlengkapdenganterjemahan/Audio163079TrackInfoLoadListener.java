/*
 * Listener that fills the owner's preview fields from the item and the fetched TrackInfo, then
 * replaces the loading dialog with the track preview dialog. A null info leaves artist, album and
 * description empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163079TrackInfoLoadListener implements TrackInfoListener {
	
	final Audio163079 owner;
	final AudioItem item;
	
	Audio163079TrackInfoLoadListener(Audio163079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(R.id.dialog_loading_track_info);
		owner.trackInfoTask = null;
		owner.previewTitle = item.title;

		if (info!=null) {	
			owner.previewArtist = info.artist;
			owner.previewAlbum = info.album;
			// The year is shown in the description slot.
			owner.previewDescription = info.year;
		} else {
			owner.previewArtist = "";
			owner.previewAlbum = "";
			owner.previewDescription = "";
		}
		
		owner.previewComment = "";
		owner.previewPath = item.url;
		
		owner.trackInfoScrollY = 0;
		owner.showTrackInfo = true;
		owner.pendingTrackItem = null;
		
		
		owner.showDialog(R.id.dialog_track_info_preview);
	}
}
