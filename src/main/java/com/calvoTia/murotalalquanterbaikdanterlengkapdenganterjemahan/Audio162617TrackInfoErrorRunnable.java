package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio162617TrackInfoErrorRunnable
    implements Runnable
{

    final Audio162617 activity;

    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio162617TrackInfoErrorRunnable(final Audio162617 activity)
    {
        this.activity = activity;
    }
}
