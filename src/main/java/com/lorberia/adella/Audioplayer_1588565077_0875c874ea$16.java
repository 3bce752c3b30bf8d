/*
 * Passes a playlist fetch result back to the given player: a loaded remote playlist goes to
 * onPlaylistDataLoaded together with the audio item captured at construction, while an error only
 * records its message, and any other error code is dropped with nothing reported.
 */
package com.lorberia.adella;

final class Audioplayer_1588565077_0875c874ea$16
implements PlaylistLoader.PlaylistListener {
    final Audioplayer_1588565077_0875c874ea audioplayer;
    final AudioItem audioItem;

    Audioplayer_1588565077_0875c874ea$16(Audioplayer_1588565077_0875c874ea audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // the message is kept only for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            this.audioplayer.loadErrorMessage = message;
        }
    }

    @Override
    public final void onLoaded(RemotePlaylist remotePlaylist) {
        this.audioplayer.onPlaylistDataLoaded(this.audioItem, remotePlaylist);
    }
}
