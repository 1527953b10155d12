/*
 * Posted when track info is unavailable on an Audio163060 screen; it closes dialog 3 and shows a
 * long unable_to_get_track_info toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163060TrackInfoErrorRunnable implements Runnable {
	
	final Audio163060 audio;
	
	Audio163060TrackInfoErrorRunnable(Audio163060 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
