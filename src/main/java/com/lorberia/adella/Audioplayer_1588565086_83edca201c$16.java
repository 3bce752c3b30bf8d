package com.lorberia.adella;

final class Audioplayer_1588565086_83edca201c$16 implements PlaylistLoader.PlaylistListener {
    // outer class
    final Audioplayer_1588565086_83edca201c activity;
    // parameter
    private final AudioItem item;
    
    // constructor
    Audioplayer_1588565086_83edca201c$16(final Audioplayer_1588565086_83edca201c activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
        
    }
    
    
    @Override
    public final void onLoaded(final RemotePlaylist playlist) {
        // Hands the track captured at construction, together with the loaded playlist, to
        // onPlaylistDataLoaded.
        this.activity.onPlaylistDataLoaded(this.item, playlist);
    }
    
    @Override
    public final void onError(final String message, final int error) {
        // Only error codes -3 and -1 keep the message; every other code is ignored.
        if (error == -3 || error == -1) {
            this.activity.loadErrorMessage = message;
        }
    }
}
