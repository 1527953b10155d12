package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162587TrackInfoErrorRunnable implements Runnable {
	final Audio162587 owner;

	Audio162587TrackInfoErrorRunnable(Audio162587 paramAudio162587) {
		owner = paramAudio162587;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
