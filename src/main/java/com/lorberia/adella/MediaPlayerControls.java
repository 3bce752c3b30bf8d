package com.lorberia.adella;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import playback.MediaAction;

/**
 * The playback service's player: a MediaPlayer that plays a sound from the app's assets, a file
 * (an absolute path) or a stream URL, and tells which actions it supports.
 */
final class MediaPlayerControls {
    final MediaPlayer player = new MediaPlayer();
    private boolean prepared;

    MediaPlayerControls(AudioService service) {
        player.setAudioAttributes(service.audioAttributes());
        player.setOnPreparedListener(mp -> {
            prepared = true;
            service.onPrepared(mp);
        });
        player.setOnCompletionListener(service);
        player.setOnSeekCompleteListener(service);
        player.setOnInfoListener(service);
    }

    /** Resets the player to the given source and prepares it; the service hears when it is ready. */
    void load(Context context, String path) throws IOException {
        player.reset();
        prepared = false;
        if (path.startsWith("/") || path.contains("://")) {
            player.setDataSource(path);
        } else {
            try (AssetFileDescriptor asset = context.getAssets().openFd(path)) {
                player.setDataSource(asset);
            }
        }
        player.prepareAsync();
    }

    /** Seeking needs a prepared source of known length. */
    boolean supportsAction(MediaAction action) {
        return action == MediaAction.SEEK_TO && prepared && player.getDuration() > 0;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }

    void reset() {
        prepared = false;
        player.reset();
    }
}
