/*
 * Connects the shared soundboard screen to Audioplayer_1588565083_e17e4c031c_PlaylistManager and
 * this screen's four arrays; the base class calls these overrides while loading, expanding and
 * answering taps.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Horns" soundboard screen, whose playlist Audioplayer_1588565083_e17e4c031c_PlaylistManager keeps.
 */
public class Audioplayer_1588565083_e17e4c031c extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        // The returned intent is both started and mined for its action prefix, so it needs an
        // action ending in "action.LOAD" and a component that EXPAND reuses.
        return Audioplayer_1588565083_e17e4c031c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588565083_e17e4c031c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588565083_e17e4c031c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        // Exactly four ids are expected; expandPlaylist reads indexes 0 to 3.
        return new int[] {R.array.audioplayer_1588565083_e17e4c031c_files, R.array.audioplayer_1588565083_e17e4c031c_titles, R.array.audioplayer_1588565083_e17e4c031c_descriptions, R.array.audioplayer_1588565083_e17e4c031c_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audioplayer_1588565083_e17e4c031c$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588565083_e17e4c031c$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1588565083_e17e4c031c$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        // A new task is made for each long press of a local track and passed to TrackInfo.read.
        return new Audioplayer_1588565083_e17e4c031c$19(this);
    }
}
