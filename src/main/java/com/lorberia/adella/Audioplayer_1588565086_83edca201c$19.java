package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565086_83edca201c$19 implements Runnable {
    // outer class
    final /* synthetic */ Audioplayer_1588565086_83edca201c this$0;
    
    // constructor
    Audioplayer_1588565086_83edca201c$19(/* synthetic */ final Audioplayer_1588565086_83edca201c this$0) {
        this.this$0 = this$0;
    }
    
    
    @Override
    public final void run() {
        // removeDialog
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
