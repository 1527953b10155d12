/*
 * Runnable for a failed track info lookup: it removes dialog 3 on the owning Audio163065 and shows
 * a long toast, leaving the track info fields unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

	final class Audio163065TrackInfoErrorRunnable
			implements Runnable {

		Audio163065TrackInfoErrorRunnable(Audio163065 audio) {
			super();
			outer = audio;
		}
		final Audio163065 outer;

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
