/*
 * Track-info callback that closes the reading dialog, fills the outer player's track-info fields
 * from the AudioItem and the returned TrackInfo, then shows the track-info dialog. The fields are
 * set and updateTrackInfo runs before the dialog is prepared and shown.
 */
package com.lorberia.adella;

final class Audioplayer_1588565074_d6c4987ee3$17
    implements TrackInfoListener
{
    final Audioplayer_1588565074_d6c4987ee3 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre blank; the title
        // and description always come from the item.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoGenre = trackinfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // The comment field is always empty here, even when TrackInfo is present.
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1588565074_d6c4987ee3$17(Audioplayer_1588565074_d6c4987ee3 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
