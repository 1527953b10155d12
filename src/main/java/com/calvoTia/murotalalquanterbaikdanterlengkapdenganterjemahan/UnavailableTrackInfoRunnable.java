/*
 * Removes dialog 3 of the owning Audio162619 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class UnavailableTrackInfoRunnable
implements Runnable {
	private final Audio162619 owner;
	UnavailableTrackInfoRunnable(Audio162619 audio162619) {
		owner = audio162619;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
