package com.lorberia.adella;

/**
 * The state of a PlaylistManager's last LOAD, EXPAND or SAVE; stored by name in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
