/*
 * Connects the shared soundboard screen to Audioplayer_1588565089_4613665698_PlaylistManager and
 * this screen's string arrays; the base class drives loading, expanding and playback through these
 * overrides.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Beeps" soundboard screen, whose playlist Audioplayer_1588565089_4613665698_PlaylistManager keeps.
 */
public class Audioplayer_1588565089_4613665698 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588565089_4613665698_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // This manager's getter is getPlaylist; the override maps the base class's
        // getCurrentPlaylist onto it, read after each loaded or expanded broadcast.
        return Audioplayer_1588565089_4613665698_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // setPlaylist receives the empty playlist that expandPlaylist builds before it sends
        // EXPAND.
        Audioplayer_1588565089_4613665698_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        // Files, titles, descriptions, track types: the order expandPlaylist reads by index.
        return new int[] {R.array.audioplayer_1588565089_4613665698_files, R.array.audioplayer_1588565089_4613665698_titles, R.array.audioplayer_1588565089_4613665698_descriptions, R.array.audioplayer_1588565089_4613665698_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audioplayer_1588565089_4613665698$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588565089_4613665698$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1588565089_4613665698$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1588565089_4613665698$19(this);
    }
}
