/*
 * Fills the activity's track-info fields for one audio item from the looked-up details and opens
 * the track-info dialog, after closing the reading dialog.
 */
package com.lorberia.adella;

final class Audioplayer_1588565086_83edca201c$17 implements TrackInfoListener {
    // outer class
    final Audioplayer_1588565086_83edca201c activity;
    // parameter
    private final AudioItem item;
    
    // constructor
    Audioplayer_1588565086_83edca201c$17(final Audioplayer_1588565086_83edca201c activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
        
    }
    
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog
        this.activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog: artist, album and genre become empty strings,
        // while title and path always come from the item captured at construction.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoPath = this.item.path;
        // updateTrackInfo runs only after every field, including the empty comment, has been
        // assigned.
        this.activity.updateTrackInfo();
        // showingTrackInfo is set before showDialog, and prepareTrackInfoDialog runs between them.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
