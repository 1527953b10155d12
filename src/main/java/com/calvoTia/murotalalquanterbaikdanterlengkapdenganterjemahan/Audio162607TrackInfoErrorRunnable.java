/*
 * Reports a failed track info lookup by removing dialog 3 and showing a long toast, with the owner
 * serving as the toast's context.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162607TrackInfoErrorRunnable implements Runnable {
	final Audio162607 owner;

	Audio162607TrackInfoErrorRunnable(final Audio162607 owner) { this.owner = owner; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
