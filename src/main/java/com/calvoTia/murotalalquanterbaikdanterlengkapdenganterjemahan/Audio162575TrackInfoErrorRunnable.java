/*
 * Runnable that, when posted, removes dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162575TrackInfoErrorRunnable implements Runnable
{
	final Audio162575 activity;

	Audio162575TrackInfoErrorRunnable(Audio162575 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
