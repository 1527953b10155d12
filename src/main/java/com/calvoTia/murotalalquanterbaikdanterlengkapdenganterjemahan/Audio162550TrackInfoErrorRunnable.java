package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports through a long toast, changing no track info fields.
 */
final class Audio162550TrackInfoErrorRunnable implements Runnable
{
	/** Reference to the outer instance of this class. */
	final Audio162550 outer;

	/**
	 * @param outer
	 *           reference to the outer instance of this class
	 */
	Audio162550TrackInfoErrorRunnable(final Audio162550 outer)
	{
		this.outer = outer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// removeDialog drops the dialog, so the next showDialog(3) creates it fresh.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
