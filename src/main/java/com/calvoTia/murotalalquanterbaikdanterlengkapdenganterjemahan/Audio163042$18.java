package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163042$18 implements Runnable {

	Audio163042$18(Audio163042 audio, AudioItem audioItem) {
		audio163042 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio163042.removeDialog(3);
		Audio163042.access$5100(audio163042);
		Audio163042.access$5300(audio163042);
		audio163042.info_filename = audioItem.filename;
		audio163042.info_title = "";
		audio163042.info_description = "";
		audio163042.info_details = "";
		audio163042.info_track_type = "";
		audio163042.info_url = audioItem.url;
		Audio163042.access$4900(audio163042);
		audio163042.showing_track_info = true;
		audio163042.showDialog(2);
	}

	private final Audio163042 audio163042;
	private final AudioItem audioItem;
}
