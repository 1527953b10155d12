/*
 * Runnable that closes Audio163084's progress dialog (3) and shows a long toast saying that no
 * track info could be got.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163084TrackInfoErrorRunnable implements Runnable {
	final Audio163084 outer;

	Audio163084TrackInfoErrorRunnable(final Audio163084 outer) { super(); this.outer = outer; }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
