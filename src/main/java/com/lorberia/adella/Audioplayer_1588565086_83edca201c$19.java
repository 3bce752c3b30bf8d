package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565086_83edca201c$19 implements Runnable {
    // outer class
    final Audioplayer_1588565086_83edca201c activity;
    
    // constructor
    Audioplayer_1588565086_83edca201c$19(final Audioplayer_1588565086_83edca201c activity) {
        this.activity = activity;
    }
    
    
    @Override
    public final void run() {
        // removeDialog
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
