/*
 * Fallback that closes the reading dialog and shows the track-info dialog with only the audio
 * item's title and description, blanking artist, album, genre and comment.
 */
package com.lorberia.adella;

final class Audioplayer_1588565077_0875c874ea$18
implements Runnable {
    final Audioplayer_1588565077_0875c874ea audioplayer;
    final AudioItem audioItem;

    Audioplayer_1588565077_0875c874ea$18(Audioplayer_1588565077_0875c874ea audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        this.audioplayer.resetTrackInfo();
        // Unlike the TrackInfoListener version, prepareTrackInfoDialog runs here before the fields
        // are filled and before updateTrackInfo.
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.trackInfoTitle = this.audioItem.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoGenre = "";
        this.audioplayer.trackInfoComment = "";
        this.audioplayer.trackInfoDescription = this.audioItem.description;
        this.audioplayer.updateTrackInfo();
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
