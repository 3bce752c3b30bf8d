/*
 * Fills the track-info fields of the Audioplayer_1588565089_4613665698 object from a received
 * TrackInfo and the AudioItem, then swaps the reading dialog for the track-info dialog.
 */
package com.lorberia.adella;

final class Audioplayer_1588565089_4613665698$17
    implements TrackInfoListener
{

    final Audioplayer_1588565089_4613665698 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blank and the
        // title and description taken from the item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoGenre = trackinfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        // All fields are set after resetTrackInfo and before updateTrackInfo and
        // prepareTrackInfoDialog run.
        activity.updateTrackInfo();
        // Set before showDialog so the flag is already true when the dialog appears.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1588565089_4613665698$17(Audioplayer_1588565089_4613665698 audioplayer, AudioItem audioitem)
    {
        super();
        activity = audioplayer;
        item = audioitem;
    }
}
