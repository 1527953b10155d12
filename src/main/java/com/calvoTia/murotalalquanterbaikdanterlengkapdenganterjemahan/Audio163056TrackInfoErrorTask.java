package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Displays a message that track info is not available.
 */
final class Audio163056TrackInfoErrorTask implements Runnable {
	/** owner. */
	final Audio163056 owner;

	/**
	 * @param audio owner
	 */
	Audio163056TrackInfoErrorTask(final Audio163056 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed here; no info dialog is opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
