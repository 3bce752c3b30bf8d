/*
 * Runs when track info cannot be read: it closes the reading dialog and shows a long toast in its
 * place, with no track-info dialog.
 */
package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565080_4a80d5568d$19 implements Runnable {

	final Audioplayer_1588565080_4a80d5568d activity;

	Audioplayer_1588565080_4a80d5568d$19(final Audioplayer_1588565080_4a80d5568d activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
