package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162618$19 implements Runnable
{	
	final Audio162618 this$0;
	
	Audio162618$19(Audio162618 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the long toast so it does not stay on screen after the
		// failure.
		this$0.removeDialog(3);
		
		Toast.makeText(this$0,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
