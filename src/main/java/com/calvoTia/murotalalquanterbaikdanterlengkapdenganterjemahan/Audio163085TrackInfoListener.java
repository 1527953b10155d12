/*
 * Takes a track info result for one item, ends the request on Audio163085 and moves from the
 * progress dialog (3) to the info dialog (2). Artist, album and year are copied from a non-null
 * result and blanked for a null one. The title and description always come from the captured item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163085TrackInfoListener implements TrackInfoListener {

	final Audio163085 archive;
	final AudioItem item;

	Audio163085TrackInfoListener(Audio163085 archive, AudioItem item) {
		this.archive = archive;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		archive.removeDialog(3);
		archive.trackInfoTask = null;
		archive.trackInfoTitle = item.title;
		if (info != null) {
			archive.trackInfoArtist = info.artist;
			archive.trackInfoAlbum = info.album;
			archive.trackInfoYear = info.year;
		} else {
			archive.trackInfoArtist = "";
			archive.trackInfoAlbum = "";
			archive.trackInfoYear = "";
		}
		archive.trackInfoShoutcast = "";
		archive.trackInfoDescription = item.description;
		// Fields are filled before the dialog is shown, so it displays this track.
		archive.trackInfoScrollY = 0;
		archive.showingTrackInfo = true;
		archive.pendingTrackInfoItem = null;
		archive.showDialog(2);
	}
}
