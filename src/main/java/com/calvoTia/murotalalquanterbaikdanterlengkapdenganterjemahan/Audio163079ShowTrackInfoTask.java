/*
 * Runnable that closes the loading dialog, clears the owner's pending track-info state and shows
 * the track preview dialog using only the item's title and URL, with the other preview fields
 * emptied.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163079ShowTrackInfoTask implements Runnable {
	final Audio163079 owner;
	final AudioItem item;
	
	Audio163079ShowTrackInfoTask(Audio163079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(R.id.dialog_loading_track_info);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
			
		owner.previewTitle = item.title;	
		owner.previewArtist = "";
		owner.previewAlbum = "";
		owner.previewDescription = "";
		owner.previewComment = "";
		owner.previewPath= item.url;
	
		owner.trackInfoScrollY = 0;
		owner.showTrackInfo = true;
		owner.showDialog(R.id.dialog_track_info_preview);
	}
}
