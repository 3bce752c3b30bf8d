package com.lorberia.adella;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, in a toast with duration 1 (Toast.LENGTH_LONG), that track
 * info was unavailable.
 */
final class Audioplayer_1588565077_0875c874ea$19
implements Runnable {
    final Audioplayer_1588565077_0875c874ea audioplayer;

    Audioplayer_1588565077_0875c874ea$19(Audioplayer_1588565077_0875c874ea audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
