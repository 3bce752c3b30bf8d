package com.lorberia.adella;

import android.app.Service;

/**
 * Base of the playback service. The PlaylistManagers tell it of each playlist they load or expand;
 * it keeps the last one to play from.
 */
public abstract class AudioService extends Service {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
