package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Opens the preview with only title and path. It resets the player before filling the fields.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio163079 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio163079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(R.id.dialog_loading_track_info);
		Audio163079.hideLoading(owner);
		Audio163079.resetPlayer(owner);
			
		owner.previewTitle = item.title;	
		owner.previewArtist = "";
		owner.previewAlbum = "";
		owner.previewDescription = "";
		owner.previewComment = "";
		owner.previewPath= item.path;
	
		Audio163079.refreshDisplay(owner);
		owner.showTrackInfo = true;
		owner.showDialog(R.id.dialog_track_info_preview);
	}
}
