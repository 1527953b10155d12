package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163042$17 implements TrackInfoListener {

	Audio163042$17(Audio163042 audio, AudioItem audioItem) {
		audio163042 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio163042.removeDialog(3);
		Audio163042.access$5100(audio163042);
		audio163042.info_filename = audioItem.filename;
		if (trackinfo != null) {
			audio163042.info_title = trackinfo.title;
			audio163042.info_description = trackinfo.description;
			audio163042.info_details = trackinfo.details;
		} else {
			audio163042.info_title = "";
			audio163042.info_description = "";
			audio163042.info_details = "";
		}
		audio163042.info_track_type = "";
		audio163042.info_url = audioItem.url;
		Audio163042.access$4900(audio163042);
		audio163042.showing_track_info = true;
		Audio163042.access$5300(audio163042);
		audio163042.showDialog(2);
	}

	private final Audio163042 audio163042;
	private final AudioItem audioItem;
}
