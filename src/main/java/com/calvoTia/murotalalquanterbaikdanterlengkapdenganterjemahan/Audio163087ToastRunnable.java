/*
 * When run, closes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163087ToastRunnable implements Runnable {

	final Audio163087 audio;

	Audio163087ToastRunnable(Audio163087 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
