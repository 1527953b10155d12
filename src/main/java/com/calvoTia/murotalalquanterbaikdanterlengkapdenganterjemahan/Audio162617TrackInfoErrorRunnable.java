/*
 * Removes dialog 3 from the Audio162617 activity it was built with, then shows the
 * unable_to_get_track_info string in a long toast; it keeps no other state.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162617TrackInfoErrorRunnable
    implements Runnable
{

    final Audio162617 activity;

    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio162617TrackInfoErrorRunnable(final Audio162617 activity)
    {
        this.activity = activity;
    }
}
