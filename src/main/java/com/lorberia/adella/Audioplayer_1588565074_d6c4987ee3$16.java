package com.lorberia.adella;

/**
 * Listener for a playlist request made for one AudioItem.
 */
final class Audioplayer_1588565074_d6c4987ee3$16
    implements PlaylistRequest.PlaylistListener
{
    final Audioplayer_1588565074_d6c4987ee3 outer;
    final AudioItem item;

    @Override
    public final void onResponse(PlaylistResponse response)
    {
        com.lorberia.adella.Audioplayer_1588565074_d6c4987ee3.access$3300(outer, item, response);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if (i == -3 || i == -1)
        {
            outer.errorMessage = s;
        }
    }

    Audioplayer_1588565074_d6c4987ee3$16(Audioplayer_1588565074_d6c4987ee3 audioplayer_1588565074_d6c4987ee3_1, AudioItem audioitem)
    {
        outer = audioplayer_1588565074_d6c4987ee3_1;
        item = audioitem;
    }
}
