/*
 * Connects the shared soundboard screen to Audioplayer_1588565091_4ff42acb47_PlaylistManager and
 * its four arrays; AudioplayerActivity calls these overrides during loading, expansion, taps and
 * long presses.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Tones" soundboard screen, whose playlist Audioplayer_1588565091_4ff42acb47_PlaylistManager keeps.
 */
public class Audioplayer_1588565091_4ff42acb47 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588565091_4ff42acb47_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Here the manager's getter is getLoadedPlaylist; it is read after a loaded or expanded
        // broadcast, and null leaves the grid empty.
        return Audioplayer_1588565091_4ff42acb47_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // Receives the empty playlist that expandPlaylist sets before it requests EXPAND.
        Audioplayer_1588565091_4ff42acb47_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.audioplayer_1588565091_4ff42acb47_files, R.array.audioplayer_1588565091_4ff42acb47_titles, R.array.audioplayer_1588565091_4ff42acb47_descriptions, R.array.audioplayer_1588565091_4ff42acb47_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        // The named listener and task classes are created with this screen and, where needed, the
        // item.
        return new PlaylistLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }
}
