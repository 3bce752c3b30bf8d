/*
 * Closes the reading track info dialog and shows a long toast saying the track info could not be
 * read.
 */
package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565083_e17e4c031c$19 implements Runnable {
    final Audioplayer_1588565083_e17e4c031c outer;

    Audioplayer_1588565083_e17e4c031c$19(Audioplayer_1588565083_e17e4c031c audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
