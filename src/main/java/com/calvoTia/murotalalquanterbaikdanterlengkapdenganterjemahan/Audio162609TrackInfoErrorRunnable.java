/*
 * Runnable that ends a failed track-info lookup by closing dialog 3 and showing a long toast,
 * leaving the activity's track-info fields unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * The value 1 passed to makeText is Toast.LENGTH_LONG.
 */
final class Audio162609TrackInfoErrorRunnable implements Runnable {
	final Audio162609 audio;

	Audio162609TrackInfoErrorRunnable(Audio162609 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
