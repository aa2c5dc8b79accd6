package com.almedor.raydiamond_tetema;

import android.widget.Toast;

final class Audio488407$19 implements Runnable {
    final Audio488407 this$0;

    Audio488407$19(Audio488407 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
