/*
 * Runnable that removes dialog 3 from Audio162592 and reports the failure with a long toast,
 * leaving the track info fields and dialog 2 untouched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162592TrackInfoErrorRunnable implements Runnable {
	final Audio162592 activity;
	
	Audio162592TrackInfoErrorRunnable(Audio162592 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
