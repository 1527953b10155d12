package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a message when track info cannot be obtained.
 */
final class Audio162566$19 implements Runnable
{
final Audio162566 this$0;

    Audio162566$19(Audio162566 audio162566)
    {
        this.this$0 = audio162566;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
