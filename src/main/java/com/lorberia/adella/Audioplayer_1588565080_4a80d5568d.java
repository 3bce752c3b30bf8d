/*
 * Connects the shared soundboard screen to Audioplayer_1588565080_4a80d5568d_PlaylistManager and
 * its arrays; AudioplayerActivity supplies all screen behaviour and calls these overrides for data
 * and callbacks.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Whistles" soundboard screen, whose playlist Audioplayer_1588565080_4a80d5568d_PlaylistManager keeps.
 */
public class Audioplayer_1588565080_4a80d5568d extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        // The file name arrives as "Audioplayer_1588565080_4a80d5568d.playlist", because screenId
        // is the simple class name.
        return Audioplayer_1588565080_4a80d5568d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588565080_4a80d5568d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588565080_4a80d5568d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        // Each entry is a resource id, put into the EXPAND intent as FILES, TITLES, DESCRIPTIONS
        // and TRACK_TYPES, in that order.
        return new int[] {R.array.audioplayer_1588565080_4a80d5568d_files, R.array.audioplayer_1588565080_4a80d5568d_titles, R.array.audioplayer_1588565080_4a80d5568d_descriptions, R.array.audioplayer_1588565080_4a80d5568d_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audioplayer_1588565080_4a80d5568d$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588565080_4a80d5568d$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        // Used for remote tracks, which have no file to read: posted to the main looper after the
        // reading dialog is requested.
        return new Audioplayer_1588565080_4a80d5568d$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1588565080_4a80d5568d$19(this);
    }
}
