/*
 * Connects the shared soundboard screen to Audioplayer_1588565074_d6c4987ee3_PlaylistManager and
 * this screen's string arrays, and supplies the listener and task objects that AudioplayerActivity
 * hands to loaders and posts.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Bells" soundboard screen, whose playlist Audioplayer_1588565074_d6c4987ee3_PlaylistManager keeps.
 */
public class Audioplayer_1588565074_d6c4987ee3 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1588565074_d6c4987ee3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Read on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; a null result leaves the
        // grid empty instead of failing.
        return Audioplayer_1588565074_d6c4987ee3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588565074_d6c4987ee3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.audioplayer_1588565074_d6c4987ee3_files, R.array.audioplayer_1588565074_d6c4987ee3_titles, R.array.audioplayer_1588565074_d6c4987ee3_descriptions, R.array.audioplayer_1588565074_d6c4987ee3_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
        // Only remote playlist tracks reach this, when tapped; the new object goes to
        // PlaylistLoader.load with the tapped item.
        return new Audioplayer_1588565074_d6c4987ee3$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588565074_d6c4987ee3$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1588565074_d6c4987ee3$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorTask() {
        return new Audioplayer_1588565074_d6c4987ee3$19(this);
    }
}
