/*
 * Posted to the activity's handler: closes dialog 3 and shows a long toast. The task and pending
 * item fields are left as they are.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162547TrackInfoErrorRunnable implements Runnable {
	final Audio162547 audio;

	Audio162547TrackInfoErrorRunnable(final Audio162547 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
