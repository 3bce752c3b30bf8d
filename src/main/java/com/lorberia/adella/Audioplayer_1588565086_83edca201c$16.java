package com.lorberia.adella;

final class Audioplayer_1588565086_83edca201c$16 implements PlaylistLoader.PlaylistListener {
    // outer class
    final /* synthetic */ Audioplayer_1588565086_83edca201c this$0;
    // parameter
    private final /* synthetic */ AudioItem item;
    
    // constructor
    Audioplayer_1588565086_83edca201c$16(/* synthetic */ final Audioplayer_1588565086_83edca201c this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.item = val$track;
        
    }
    
    
    @Override
    public final void onLoaded(final RemotePlaylist playlist) {
        // Hands the track captured at construction, together with the loaded playlist, to
        // onPlaylistDataLoaded.
        this.this$0.onPlaylistDataLoaded(this.item, playlist);
    }
    
    @Override
    public final void onError(final String feedUrl, final int error) {
        // Only error codes -3 and -1 record the feed URL; every other code is ignored.
        if (error == -3 || error == -1) {
            this.this$0.loadErrorMessage = feedUrl;
        }
    }
}
