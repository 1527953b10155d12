/*
 * Runnable that closes the track-info loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163079TrackInfoErrorTask implements Runnable {
	final Audio163079 owner;
	
	Audio163079TrackInfoErrorTask(Audio163079 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(R.id.dialog_loading_track_info);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
