package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and reports that the track info
 * could not be obtained.
 */
final class Audio162577TrackInfoErrorRunnable implements Runnable {
	final Audio162577 owner;

	Audio162577TrackInfoErrorRunnable(Audio162577 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then a long toast uses the owner as its context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
