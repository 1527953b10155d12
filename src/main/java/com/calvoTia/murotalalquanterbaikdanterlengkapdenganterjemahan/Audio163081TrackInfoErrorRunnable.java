/*
 * Failure path for a track-info request: it closes dialog 3 and shows a long toast without
 * touching trackInfoTask, pendingTrackItem or any trackInfo field.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163081TrackInfoErrorRunnable implements Runnable {
	final Audio163081 activity;

	Audio163081TrackInfoErrorRunnable(Audio163081 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
