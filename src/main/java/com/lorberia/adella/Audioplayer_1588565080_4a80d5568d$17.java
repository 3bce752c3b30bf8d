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
	public final void onTrackInfoReceived(final TrackInfo info) {
		activity.removeDialog(3);
		Audioplayer_1588565080_4a80d5568d.access$5300(activity);

		activity.trackTitle = item.title;
		// A null info clears artist, album and genre, so no tags from a previous track remain.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1588565080_4a80d5568d.access$5100(activity);
		// Set before showDialog(2), so that dialog finds the info marked ready.
		activity.trackInfoReady = true;
		Audioplayer_1588565080_4a80d5568d.access$5500(activity);
		activity.showDialog(2);
	}
}
