/*
 * Reports a failed track info lookup on an Audio162541 activity. run discards dialog id 3 and then
 * shows the unable_to_get_track_info string as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162541TrackInfoErrorRunnable
    implements Runnable
{

    Audio162541TrackInfoErrorRunnable(Audio162541 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio162541 activity;
}
