/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. No field of
 * the activity is changed.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163042TrackInfoErrorRunnable implements Runnable {

	Audio163042TrackInfoErrorRunnable(Audio163042 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio163042 activity;
}
