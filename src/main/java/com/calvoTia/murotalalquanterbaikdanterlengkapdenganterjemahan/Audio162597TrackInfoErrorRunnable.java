/*
 * Removes dialog 3 from Audio162597 and shows a long unable_to_get_track_info toast; no track
 * fields change.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162597TrackInfoErrorRunnable implements Runnable {
	final Audio162597 activity;
	
	Audio162597TrackInfoErrorRunnable(Audio162597 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
