/*
 * Shows the track info dialog using only what the audio item holds, its title and path, with
 * artist, album, genre and comment cleared.
 */
package com.lorberia.adella;

final class ShowTrackInfoTask implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    ShowTrackInfoTask(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The reading dialog is closed first. The info dialog is prepared before the fields are
        // filled and pushed with updateTrackInfo.
        this.player.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        this.player.resetTrackInfo();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoGenre = "";
        AudioplayerActivity audioplayer = this.player;
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoPath = this.item.path;
        this.player.updateTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
