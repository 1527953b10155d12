/*
 * Runnable for Audio162564 that removes dialog 3 and then shows a long toast saying track info
 * could not be fetched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162564TrackInfoErrorRunnable implements Runnable {
	Audio162564TrackInfoErrorRunnable(Audio162564 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio162564 outer;
}
