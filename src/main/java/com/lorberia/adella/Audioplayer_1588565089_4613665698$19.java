/*
 * Closes the reading-track-info dialog and shows a long toast saying the track info could not be
 * read.
 */
package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565089_4613665698$19
    implements Runnable
{

    final Audioplayer_1588565089_4613665698 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1588565089_4613665698$19(Audioplayer_1588565089_4613665698 audioplayer)
    {
        super();
        activity = audioplayer;
    }
}
