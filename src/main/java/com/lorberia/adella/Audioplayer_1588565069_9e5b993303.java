/*
 * Connects the shared soundboard screen to Audioplayer_1588565069_9e5b993303_PlaylistManager and
 * to this screen's four string arrays; AudioplayerActivity calls each override while it loads,
 * expands, plays or shows track info.
 */
package com.lorberia.adella;

import android.content.Intent;

/**
 * The "Chimes" soundboard screen, whose playlist Audioplayer_1588565069_9e5b993303_PlaylistManager keeps.
 * It shares the named listener classes, having none of its own.
 */
public class Audioplayer_1588565069_9e5b993303 extends AudioplayerActivity {
    @Override
    Intent createLoadIntent(String filename) {
        // onCreate passes playlistFile(), here "Audioplayer_1588565069_9e5b993303.playlist"; the
        // action must end in "action.LOAD", because managerPrefix cuts that suffix off to build
        // the broadcast and EXPAND actions.
        return Audioplayer_1588565069_9e5b993303_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588565069_9e5b993303_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588565069_9e5b993303_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        // Order matters: expandPlaylist sends index 0 as files, 1 as titles, 2 as descriptions and
        // 3 as track types.
        return new int[] {R.array.audioplayer_1588565069_9e5b993303_files, R.array.audioplayer_1588565069_9e5b993303_titles, R.array.audioplayer_1588565069_9e5b993303_descriptions, R.array.audioplayer_1588565069_9e5b993303_track_types};
    }

    @Override
    PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item) {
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
