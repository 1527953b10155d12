/*
 * Ends a failed track-info fetch: it closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162622TrackInfoErrorRunnable implements Runnable {
	final Audio162622 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio162622TrackInfoErrorRunnable(Audio162622 owner) {
		this.owner = owner;
	}
}
