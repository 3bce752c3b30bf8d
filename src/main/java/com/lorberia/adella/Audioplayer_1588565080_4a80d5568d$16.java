package com.lorberia.adella;

final class Audioplayer_1588565080_4a80d5568d$16 implements PlaylistTask.PlaylistListener {

	final Audioplayer_1588565080_4a80d5568d activity;
	final AudioItem item;

	Audioplayer_1588565080_4a80d5568d$16(final Audioplayer_1588565080_4a80d5568d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(final String errorMessage, final int status) {
		// Only these two statuses store the message; any other leaves lastErrorMessage unchanged.
		if (status == -3 || status == -1) {
			activity.lastErrorMessage = errorMessage;
		}

	}

	@Override
	public final void onAction(final PlaylistAction action) {
		// Hands the action to the activity with this listener's item.
		Audioplayer_1588565080_4a80d5568d.access$3300(activity, item, action);
	}
}
