package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162541TrackInfoErrorRunnable
    implements Runnable
{

    Audio162541TrackInfoErrorRunnable(Audio162541 audio162541)
    {
        activity = audio162541;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio162541 activity;
}
