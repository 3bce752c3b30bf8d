/*
 * Shows the track-info dialog for one audio item when no track details are available, after
 * closing the reading dialog.
 */
package com.lorberia.adella;

final class Audioplayer_1588565086_83edca201c$18 implements Runnable {
    // outer class
    final Audioplayer_1588565086_83edca201c activity;
    // parameter
    private final AudioItem item;
    
    // constructor
    Audioplayer_1588565086_83edca201c$18(final Audioplayer_1588565086_83edca201c activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
        
    }
    
    
    @Override
    public final void run() {
        // removeDialog
        this.activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        this.activity.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike in the $17 listener.
        this.activity.prepareTrackInfoDialog();
        // Only title and path come from the item captured at construction; artist, album, genre
        // and comment are always blank here.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoPath = this.item.path;
        this.activity.updateTrackInfo();
        // As in the $17 listener, the flag is set after updateTrackInfo and just before
        // showDialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
