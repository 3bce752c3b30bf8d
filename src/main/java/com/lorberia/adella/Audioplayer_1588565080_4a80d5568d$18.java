package com.lorberia.adella;

/**
 * Fills the same fields as the track-info listener with empty tags. Unlike it, this calls
 * prepareTrackInfoDialog before the fields are set.
 */
final class Audioplayer_1588565080_4a80d5568d$18 implements Runnable {

	final Audioplayer_1588565080_4a80d5568d activity;
	final AudioItem item;

	Audioplayer_1588565080_4a80d5568d$18(final Audioplayer_1588565080_4a80d5568d activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoPath = item.path;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
