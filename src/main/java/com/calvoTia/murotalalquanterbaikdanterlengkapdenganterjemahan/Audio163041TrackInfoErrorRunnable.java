/*
 * Runnable that removes dialog 3 from the given Audio163041 activity and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163041TrackInfoErrorRunnable implements Runnable {

	Audio163041TrackInfoErrorRunnable(Audio163041 parent) {
		this.owner = parent; 
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio163041 owner;
}
