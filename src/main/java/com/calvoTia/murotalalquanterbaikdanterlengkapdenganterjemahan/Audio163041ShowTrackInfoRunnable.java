/*
 * Runnable that ends a pending track info lookup on an Audio163041 activity and opens dialog 2 for
 * one item. The dialog gets only the item's title and description; every other track info field is
 * set empty.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163041ShowTrackInfoRunnable implements Runnable {

	Audio163041ShowTrackInfoRunnable(Audio163041 parent, AudioItem item) {
		this.owner = parent; this.item = item; 
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;			
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);					
	}
	
	final Audio163041 owner;
	final AudioItem item; 
}
