/*
 * Closes dialog 3 and shows a long failure toast; trackInfoTask, pendingTrackItem and the
 * trackInfo fields are left as they were.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163080TrackInfoErrorTask implements Runnable {
	final Audio163080 owner;
	Audio163080TrackInfoErrorTask(final Audio163080 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// dialog 3 is the wait dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
