package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163040$19 implements Runnable {
    final Audio163040 this$0;

    Audio163040$19(Audio163040 audio163040) {
        this.this$0 = audio163040;
    }

    @Override
    public final void run() {
        // Closes the progress dialog before the failure toast so the two are not shown together.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
