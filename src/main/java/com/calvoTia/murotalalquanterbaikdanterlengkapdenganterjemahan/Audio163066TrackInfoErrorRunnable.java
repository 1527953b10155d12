/*
 * Posted as a Runnable, it removes dialog 3 from the Audio163066 owner and then shows a long toast
 * saying track info could not be obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163066TrackInfoErrorRunnable implements Runnable {
	final Audio163066 outer;
	
	Audio163066TrackInfoErrorRunnable(Audio163066 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
