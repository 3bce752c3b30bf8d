/*
 * Handles track info read for one item: it closes the reading dialog, fills the activity's
 * track-info fields from the item and the info, and shows the track-info dialog. When info is
 * null, artist, album and genre become empty strings, and the dialog still opens.
 */
package com.lorberia.adella;

final class Audioplayer_1588565080_4a80d5568d$17 implements TrackInfoListener {

	final Audioplayer_1588565080_4a80d5568d activity;
	final AudioItem item;

	Audioplayer_1588565080_4a80d5568d$17(final Audioplayer_1588565080_4a80d5568d activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoGenre = info.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoPath = item.path;
		activity.updateTrackInfo();
		// Set before showDialog, so that dialog finds the info marked ready.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
