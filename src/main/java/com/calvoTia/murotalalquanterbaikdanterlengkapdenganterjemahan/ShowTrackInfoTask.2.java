package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio163052 activity;

	ShowTrackInfoTask(Audio163052 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio163052.resetTrackInfo(activity);
		Audio163052.updateTrackInfoMenu(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio163052.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
