/*
 * Shows track info for one item once it arrives: it closes the reading dialog, fills the outer
 * object's track info fields from the result or with empty strings, then opens the track info
 * dialog. The fields and updateTrackInfo come before prepareTrackInfoDialog and showDialog, so the
 * dialog is built from the new values.
 */
package com.lorberia.adella;

final class Audioplayer_1588565083_e17e4c031c$17 implements TrackInfoListener {
    final Audioplayer_1588565083_e17e4c031c outer;
    final AudioItem item;

    Audioplayer_1588565083_e17e4c031c$17(Audioplayer_1588565083_e17e4c031c audioplayer, AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        outer.resetTrackInfo();
        // The title always comes from the item, not from the track info, in both branches.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackTitle = trackInfo.title;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            // No track information is available, so clear the fields.
            outer.trackTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        // The comment field is always emptied, whether or not track info was found.
        outer.trackInfoComment = "";
        outer.itemImage = item.image;
        outer.updateTrackInfo();
        // Set before showDialog so that the dialog code sees the flag.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
