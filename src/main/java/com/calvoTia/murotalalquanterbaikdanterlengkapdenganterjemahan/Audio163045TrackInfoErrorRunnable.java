/*
 * Posted after a failed track info request for an Audio163045 activity: removes dialog 3 and shows
 * a long toast; no field changes.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163045TrackInfoErrorRunnable implements Runnable
{
	final Audio163045		audio;
	
	Audio163045TrackInfoErrorRunnable(Audio163045 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
