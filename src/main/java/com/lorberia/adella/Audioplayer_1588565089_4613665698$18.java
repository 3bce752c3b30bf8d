/*
 * Shows the track-info dialog for the AudioItem with only its title and description, leaving
 * artist, album, genre and comment blank.
 */
package com.lorberia.adella;

final class Audioplayer_1588565089_4613665698$18
    implements Runnable
{

    final Audioplayer_1588565089_4613665698 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        activity.resetTrackInfo();
        // Unlike the TrackInfo listener, this one calls prepareTrackInfoDialog before any field is
        // filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1588565089_4613665698$18(Audioplayer_1588565089_4613665698 audioplayer, AudioItem audioitem)
    {
        super();
        activity = audioplayer;
        item = audioitem;
    }
}
