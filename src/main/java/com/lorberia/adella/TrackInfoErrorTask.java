/*
 * Runnable that closes the player's reading-track-info dialog and shows a long toast saying the
 * track info could not be read.
 */
package com.lorberia.adella;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity player;

    TrackInfoErrorTask(AudioplayerActivity audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
