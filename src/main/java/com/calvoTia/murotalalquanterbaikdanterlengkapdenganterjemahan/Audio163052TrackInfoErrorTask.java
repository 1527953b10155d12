/*
 * Closes managed dialog 3 and shows a long toast. It leaves trackInfoTask, the pending item and
 * every track field unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163052TrackInfoErrorTask implements Runnable {

	final Audio163052 activity;

	Audio163052TrackInfoErrorTask(Audio163052 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
