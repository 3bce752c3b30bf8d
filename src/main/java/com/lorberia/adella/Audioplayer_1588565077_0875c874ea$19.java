package com.lorberia.adella;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, in a long toast, that track info was unavailable.
 */
final class Audioplayer_1588565077_0875c874ea$19
implements Runnable {
    final Audioplayer_1588565077_0875c874ea audioplayer;

    Audioplayer_1588565077_0875c874ea$19(Audioplayer_1588565077_0875c874ea audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
