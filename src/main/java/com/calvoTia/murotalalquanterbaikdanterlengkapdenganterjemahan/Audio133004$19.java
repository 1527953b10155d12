package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final
class Audio133004$19 implements Runnable
{
    final Audio133004 this$0;

    Audio133004$19(Audio133004 audio133004_this)
    {
        this$0 = audio133004_this;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
