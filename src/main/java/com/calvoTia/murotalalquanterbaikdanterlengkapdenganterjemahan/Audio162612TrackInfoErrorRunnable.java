package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162612TrackInfoErrorRunnable
    implements Runnable
{

    final Audio162612 audio;

    Audio162612TrackInfoErrorRunnable(Audio162612 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
