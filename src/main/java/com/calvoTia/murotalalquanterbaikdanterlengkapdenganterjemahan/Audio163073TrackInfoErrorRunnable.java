/*
 * Removes dialog 3 from Audio163073 and shows the unable_to_get_track_info string as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163073TrackInfoErrorRunnable implements Runnable {
	final Audio163073 outer;
	
	Audio163073TrackInfoErrorRunnable(Audio163073 a) {
		outer = a;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
