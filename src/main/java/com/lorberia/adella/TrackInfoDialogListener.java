/*
 * Receives track info for an audio item and shows it in the player's dialog. Artist, album and
 * genre come from the result when one arrives and are blanked when it is null.
 */
package com.lorberia.adella;

final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoDialogListener(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and path always come from the item, not the result. The fields are set and pushed
        // before prepareTrackInfoDialog and showDialog run.
        this.player.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        this.player.resetTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoGenre = trackInfo.genre;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoGenre = "";
        }
        AudioplayerActivity audioplayer = this.player;
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoPath = this.item.path;
        this.player.updateTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
