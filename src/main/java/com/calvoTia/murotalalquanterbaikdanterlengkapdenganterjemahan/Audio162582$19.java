package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162582$19 implements Runnable {

    final Audio162582 this$0;

    Audio162582$19(Audio162582 audio162582) {
        this$0 = audio162582;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
