/*
 * Opens the track info dialog for one item using only its title and image, with the title, artist,
 * album and comment fields all empty.
 */
package com.lorberia.adella;

final class Audioplayer_1588565083_e17e4c031c$18 implements Runnable {
    final Audioplayer_1588565083_e17e4c031c outer;
    final AudioItem item;

    Audioplayer_1588565083_e17e4c031c$18(Audioplayer_1588565083_e17e4c031c audioplayer, AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, while the track info
        // listener calls it after updateTrackInfo.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoComment = "";
        outer.itemImage = item.image;
        outer.updateTrackInfo();
        // Set before showDialog, as in the track info listener.
        outer.showingTrackInfo = true;
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
