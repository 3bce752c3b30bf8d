/*
 * Connects the shared soundboard screen to Audioplayer_1588565077_0875c874ea_PlaylistManager and
 * its four string arrays; the base class drives the load, expand and tap flow through these
 * overrides.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Gongs" soundboard screen, whose playlist Audioplayer_1588565077_0875c874ea_PlaylistManager keeps.
 */
public class Audioplayer_1588565077_0875c874ea extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588565077_0875c874ea_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588565077_0875c874ea_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // expandPlaylist stores an empty playlist with the screen's id and title here before it
        // sends EXPAND, so a later PLAYLIST_EXPANDED has something to re-read.
        Audioplayer_1588565077_0875c874ea_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.audioplayer_1588565077_0875c874ea_files, R.array.audioplayer_1588565077_0875c874ea_titles, R.array.audioplayer_1588565077_0875c874ea_descriptions, R.array.audioplayer_1588565077_0875c874ea_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audioplayer_1588565077_0875c874ea$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        // Made on each long press of a local track and passed to TrackInfo.read with the error
        // task.
        return new Audioplayer_1588565077_0875c874ea$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1588565077_0875c874ea$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1588565077_0875c874ea$19(this);
    }
}
