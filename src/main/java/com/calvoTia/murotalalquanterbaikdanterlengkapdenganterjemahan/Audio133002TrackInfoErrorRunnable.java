package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/** Closes the progress dialog and reports that no track info could be found. */
final class Audio133002TrackInfoErrorRunnable implements Runnable {
    final Audio133002 activity;
    
    Audio133002TrackInfoErrorRunnable(Audio133002 activity) {
        this.activity = activity;
    }

	@Override
	public final void run() {
		// Only dialog 3 is removed. The track info fields and showingTrackInfo stay as they were.
		activity.removeDialog(3);
		Toast.makeText(activity, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
