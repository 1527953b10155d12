/*
 * Removes dialog 3 and shows a long failure toast instead of dialog 2, leaving every track info
 * field, the task and the pending item unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final
class Audio133004TrackInfoErrorRunnable implements Runnable
{
    final Audio133004 activity;

    Audio133004TrackInfoErrorRunnable(Audio133004 screen)
    {
        activity = screen;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
