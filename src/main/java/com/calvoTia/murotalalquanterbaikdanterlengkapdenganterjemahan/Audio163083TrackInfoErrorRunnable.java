/*
 * Runnable that closes Audio163083's progress dialog (3) and shows a long toast saying that no
 * track info could be got.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163083TrackInfoErrorRunnable implements Runnable
{
	final Audio163083 outer;
	
	Audio163083TrackInfoErrorRunnable(Audio163083 audio163083)
	{
		this.outer = audio163083;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
