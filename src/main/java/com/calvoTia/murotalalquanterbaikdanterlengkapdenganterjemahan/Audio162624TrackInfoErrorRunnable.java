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
        // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as on the success paths.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
