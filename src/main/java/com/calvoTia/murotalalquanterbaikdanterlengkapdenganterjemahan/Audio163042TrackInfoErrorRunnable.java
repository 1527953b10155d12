package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163042TrackInfoErrorRunnable implements Runnable {

	Audio163042TrackInfoErrorRunnable(Audio163042 audio) {
		audio163042 = audio;
	}

	@Override
	public final void run() {
		audio163042.removeDialog(3);
		Toast.makeText(
				audio163042,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio163042 audio163042;
}
