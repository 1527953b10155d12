/*
 * Posted when track info is unavailable on an Audio163064 screen; it closes dialog 3 and shows a
 * long unable_to_get_track_info toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163064TrackInfoErrorRunnable implements Runnable {
	final Audio163064 outer;

	Audio163064TrackInfoErrorRunnable(Audio163064 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
