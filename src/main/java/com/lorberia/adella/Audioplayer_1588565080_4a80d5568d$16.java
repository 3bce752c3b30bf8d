package com.lorberia.adella;

final class Audioplayer_1588565080_4a80d5568d$16 implements PlaylistLoader.PlaylistListener {

	final Audioplayer_1588565080_4a80d5568d activity;
	final AudioItem item;

	Audioplayer_1588565080_4a80d5568d$16(final Audioplayer_1588565080_4a80d5568d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String errorMessage, final int code) {
		// Only these two codes store the message; any other leaves loadErrorMessage unchanged.
		if (code == -3 || code == -1) {
			activity.loadErrorMessage = errorMessage;
		}

	}

	@Override
	public final void onLoaded(final RemotePlaylist playlist) {
		// Hands the playlist to the activity with this listener's item.
		activity.onPlaylistDataLoaded(item, playlist);
	}
}
