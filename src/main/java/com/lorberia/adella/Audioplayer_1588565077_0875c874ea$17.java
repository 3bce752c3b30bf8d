/*
 * Fills the player's track-info fields for the captured audio item when track info arrives, then
 * shows the track-info dialog after closing the reading dialog. Title and description always come
 * from the audio item; artist, album and genre come from the TrackInfo or are blanked when it is
 * null, and the comment is always blanked.
 */
package com.lorberia.adella;

final class Audioplayer_1588565077_0875c874ea$17
implements TrackInfoListener {
    final Audioplayer_1588565077_0875c874ea audioplayer;
    final AudioItem audioItem;

    Audioplayer_1588565077_0875c874ea$17(Audioplayer_1588565077_0875c874ea audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        this.audioplayer.resetTrackInfo();
        this.audioplayer.trackInfoTitle = this.audioItem.title;
        if (null != trackInfo) {
            this.audioplayer.trackInfoArtist = trackInfo.artist;
            this.audioplayer.trackInfoAlbum = trackInfo.album;
            this.audioplayer.trackInfoGenre = trackInfo.genre;
        } else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoGenre = "";
        }
        this.audioplayer.trackInfoComment = "";
        this.audioplayer.trackInfoDescription = this.audioItem.description;
        this.audioplayer.updateTrackInfo();
        this.audioplayer.showingTrackInfo = true;
        // Here the dialog is prepared after every field is set and updateTrackInfo has run.
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
