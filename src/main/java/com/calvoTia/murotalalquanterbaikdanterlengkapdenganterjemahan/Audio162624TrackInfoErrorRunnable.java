/*
 * Closes dialog 3 on an Audio162624 screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162624TrackInfoErrorRunnable implements Runnable
{
	final Audio162624 audio;
	
	Audio162624TrackInfoErrorRunnable(Audio162624 audio)
	{
		this.audio = audio;
	}
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first, as on the success paths.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
