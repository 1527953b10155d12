/*
 * Runnable that closes Audio163085's progress dialog (3) and shows a long toast saying that no
 * track info could be got.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163085TrackInfoErrorRunnable implements Runnable {

	final Audio163085 archive;

	Audio163085TrackInfoErrorRunnable(Audio163085 archive) {
		this.archive = archive;
	}

	@Override
	public final void run() {
		archive.removeDialog(3);
		Toast.makeText(archive, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
