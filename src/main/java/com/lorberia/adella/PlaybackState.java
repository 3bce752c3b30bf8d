package com.lorberia.adella;

/** What the playback service's player is doing. */
enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
