/*
 * Closes dialog 3 on the audio screen and shows a long toast saying that track info could not be
 * obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163078TrackInfoErrorRunnable implements Runnable {
	final Audio163078 audio;

	Audio163078TrackInfoErrorRunnable(Audio163078 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
