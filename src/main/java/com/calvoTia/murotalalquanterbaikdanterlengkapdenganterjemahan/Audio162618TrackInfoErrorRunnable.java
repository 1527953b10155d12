/*
 * Removes dialog 3 from the Audio162618 activity and shows the unable_to_get_track_info string in
 * a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162618TrackInfoErrorRunnable implements Runnable
{	
	final Audio162618 activity;
	
	Audio162618TrackInfoErrorRunnable(Audio162618 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
