/*
 * Listener for a remote playlist load started for one item: a result is passed to the outer player
 * together with that item, and an error only updates the outer error message.
 */
package com.lorberia.adella;

final class Audioplayer_1588565083_e17e4c031c$16 implements PlaylistLoader.PlaylistListener {
    /**
     * The item the request was made for, passed back with the result so the outer object knows
     * which entry it belongs to.
     */
    final Audioplayer_1588565083_e17e4c031c outer;
    final AudioItem item;

    Audioplayer_1588565083_e17e4c031c$16(Audioplayer_1588565083_e17e4c031c audioplayer, AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(RemotePlaylist result) {
        outer.onPlaylistDataLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update loadErrorMessage. Other messages are dropped.
        if (code == -3 || code == -1) {
            outer.loadErrorMessage = message;
        }
    }
}
