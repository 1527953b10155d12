package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Copies the loaded info into the owner's preview fields and opens the preview dialog.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	
	final Audio163079 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio163079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		owner.removeDialog(R.id.dialog_loading_track_info);
		Audio163079.hideLoading(owner);
		owner.previewTitle = item.title;

		if (info!=null) {	
			owner.previewArtist = info.artist;
			owner.previewAlbum = info.album;
			owner.previewDescription = info.description;
		} else {
			// Null info still opens the preview, with title and path but empty artist, album and
			// description.
			owner.previewArtist = "";
			owner.previewAlbum = "";
			owner.previewDescription = "";
		}
		
		owner.previewComment = "";
		owner.previewPath = item.path;
		
		Audio163079.refreshDisplay(owner);
		owner.showTrackInfo = true;
		Audio163079.resetPlayer(owner);
		
		
		owner.showDialog(R.id.dialog_track_info_preview);
	}
}
