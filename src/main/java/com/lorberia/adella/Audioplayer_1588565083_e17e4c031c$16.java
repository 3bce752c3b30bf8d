package com.lorberia.adella;

/**
 * Forwards the playlist result for the captured item to the outer activity.
 */
final class Audioplayer_1588565083_e17e4c031c$16 implements PlaylistLoader.PlaylistListener {
    final Audioplayer_1588565083_e17e4c031c outer;
    final AudioItem val$item;

    Audioplayer_1588565083_e17e4c031c$16(Audioplayer_1588565083_e17e4c031c audioplayer, AudioItem item) {
        outer = audioplayer;
        val$item = item;
    }

    @Override
    public final void onLoaded(RemotePlaylist result) {
        outer.onPlaylistDataLoaded(val$item, result);
    }

    @Override
    public final void onError(String description, int trackType) {
        // Only trackType -3 or -1 updates statusMessage. Other messages are dropped.
        if (trackType == -3 || trackType == -1) {
            outer.loadErrorMessage = description;
        }
    }
}
