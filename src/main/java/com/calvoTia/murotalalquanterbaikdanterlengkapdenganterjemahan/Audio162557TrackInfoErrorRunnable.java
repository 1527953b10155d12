/*
 * Error path: removes dialog 3 and shows a long toast, without touching the track info fields, the
 * task or the pending item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162557TrackInfoErrorRunnable implements Runnable {
	final Audio162557 activity;

	Audio162557TrackInfoErrorRunnable(Audio162557 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
