/*
 * Removes Audio163077's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * changing no track-info state.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163077TrackInfoErrorRunnable implements Runnable {
	final Audio163077 owner;
	Audio163077TrackInfoErrorRunnable(Audio163077 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
