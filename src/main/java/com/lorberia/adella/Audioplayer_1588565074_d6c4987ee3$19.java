/*
 * Failure path for reading track info: closes the reading dialog and shows a long toast saying the
 * info could not be read.
 */
package com.lorberia.adella;

import android.widget.Toast;

final class Audioplayer_1588565074_d6c4987ee3$19
    implements Runnable
{
    final Audioplayer_1588565074_d6c4987ee3 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(AudioplayerActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1588565074_d6c4987ee3$19(Audioplayer_1588565074_d6c4987ee3 audioplayer)
    {
        outer = audioplayer;
    }
}
