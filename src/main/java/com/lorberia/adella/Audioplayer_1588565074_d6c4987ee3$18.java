/*
 * Fallback that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, genre and comment blank.
 */
package com.lorberia.adella;

final class Audioplayer_1588565074_d6c4987ee3$18
    implements Runnable
{
    final Audioplayer_1588565074_d6c4987ee3 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        outer.resetTrackInfo();
        // Unlike the TrackInfo callback, this prepares the dialog before the fields are filled and
        // before showingTrackInfo is set.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1588565074_d6c4987ee3$18(Audioplayer_1588565074_d6c4987ee3 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
