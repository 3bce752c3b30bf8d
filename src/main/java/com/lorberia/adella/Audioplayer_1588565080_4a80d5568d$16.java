package com.lorberia.adella;

final class Audioplayer_1588565080_4a80d5568d$16 implements PlaylistLoader.PlaylistListener {

	final Audioplayer_1588565080_4a80d5568d activity;
	final AudioItem item;

	Audioplayer_1588565080_4a80d5568d$16(final Audioplayer_1588565080_4a80d5568d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String errorMessage, final int status) {
		// Only these two statuses store the message; any other leaves lastErrorMessage unchanged.
		if (status == -3 || status == -1) {
			activity.loadErrorMessage = errorMessage;
		}

	}

	@Override
	public final void onLoaded(final RemotePlaylist action) {
		// Hands the action to the activity with this listener's item.
		activity.onPlaylistDataLoaded(item, action);
	}
}
