package com.lorberia.adella;

final class PlaylistLoadListener implements PlaylistLoader.PlaylistListener {
    final Audioplayer_1588565091_4ff42acb47 player;
    final AudioItem item;

    PlaylistLoadListener(Audioplayer_1588565091_4ff42acb47 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(PlaylistData playlist) {
        player.onPlaylistDataLoaded(this.item, playlist);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other codes are ignored.
        if (code == -3 || code == -1) {
            player.loadErrorMessage = message;
        }
    }
}
