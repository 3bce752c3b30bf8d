/*
 * Passes playlist load results from a PlaylistLoader back to the player activity for one audio
 * item.
 */
package com.lorberia.adella;

final class PlaylistLoadListener implements PlaylistLoader.PlaylistListener {
    final AudioplayerActivity player;
    final AudioItem item;

    PlaylistLoadListener(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(RemotePlaylist playlist) {
        player.onPlaylistDataLoaded(this.item, playlist);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message for the activity; every other code is
        // ignored.
        if (code == -3 || code == -1) {
            player.loadErrorMessage = message;
        }
    }
}
