package com.lorberia.adella;

/** Whether the playback service holds audio focus. */
enum FocusState {
    NoFocus, Focused
}
