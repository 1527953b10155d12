/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, touching no
 * track info field, task or pending item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133010TrackInfoErrorRunnable implements Runnable {
	final Audio133010 outer;
	
	Audio133010TrackInfoErrorRunnable(Audio133010 screen) {
        this.outer = screen;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);

		/* Show error message. */
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
