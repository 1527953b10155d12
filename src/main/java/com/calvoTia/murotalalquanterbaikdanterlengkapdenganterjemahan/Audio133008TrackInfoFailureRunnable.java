/*
 * Closes dialog 3 on the outer Audio133008 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133008TrackInfoFailureRunnable implements Runnable {

	Audio133008TrackInfoFailureRunnable(Audio133008 outer) {
		this.outer = outer;
	}
	
	final Audio133008 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
