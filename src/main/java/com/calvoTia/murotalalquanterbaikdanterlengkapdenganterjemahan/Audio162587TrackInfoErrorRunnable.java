/*
 * Removes dialog 3 from the owner, then shows a long unable_to_get_track_info toast; no track info
 * field is changed.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162587TrackInfoErrorRunnable implements Runnable {
	final Audio162587 owner;

	Audio162587TrackInfoErrorRunnable(Audio162587 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
