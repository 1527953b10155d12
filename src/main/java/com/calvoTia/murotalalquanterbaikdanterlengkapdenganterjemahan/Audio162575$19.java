package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162575$19 implements Runnable
{
	final Audio162575 this$0;

	Audio162575$19(Audio162575 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a long toast saying track info could not be obtained.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
