/*
 * Closes the reading dialog and shows a long toast saying track info could not be obtained; no
 * track-info dialog is opened.
 */
package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565086_83edca201c$19 implements Runnable {
    // outer class
    final Audioplayer_1588565086_83edca201c activity;
    
    // constructor
    Audioplayer_1588565086_83edca201c$19(final Audioplayer_1588565086_83edca201c activity) {
        this.activity = activity;
    }
    
    
    /**
     * No item is needed here, so the constructor captures only the activity.
     */
    @Override
    public final void run() {
        // removeDialog
        this.activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
