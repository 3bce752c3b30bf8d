package com.lorberia.adella;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity player;

    TrackInfoErrorTask(AudioplayerActivity audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
