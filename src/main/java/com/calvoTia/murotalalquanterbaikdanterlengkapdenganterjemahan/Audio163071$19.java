package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163071$19 implements Runnable {
    final Audio163071 this$0;

    Audio163071$19(Audio163071 audio163071) {
        this$0 = audio163071;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
