package com.lorberia.adella;

/**
 * Forwards the playlist result for the captured item to the outer activity.
 */
final class Audioplayer_1588565083_e17e4c031c$16 implements PlaylistRequest.PlaylistListener {
    final Audioplayer_1588565083_e17e4c031c outer;
    final AudioItem val$item;

    Audioplayer_1588565083_e17e4c031c$16(Audioplayer_1588565083_e17e4c031c audioplayer, AudioItem item) {
        outer = audioplayer;
        val$item = item;
    }

    @Override
    public final void onPlaylist(PlaylistResult result) {
        Audioplayer_1588565083_e17e4c031c.access$3300(outer, val$item, result);
    }

    @Override
    public final void onMessage(String description, int trackType) {
        // Only trackType -3 or -1 updates statusMessage. Other messages are dropped.
        if (trackType == -3 || trackType == -1) {
            outer.statusMessage = description;
        }
    }
}
