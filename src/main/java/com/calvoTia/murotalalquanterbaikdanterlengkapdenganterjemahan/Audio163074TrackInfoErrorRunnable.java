/*
 * Closes the activity's dialog with ID 3 and shows a long toast saying track information could not
 * be retrieved.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163074TrackInfoErrorRunnable implements Runnable
{
	final Audio163074 activity;
	
	Audio163074TrackInfoErrorRunnable(Audio163074 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast messageToast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		messageToast.show();
	}
}
