package com.lorberia.adella;

/**
 * Listener for a playlist request made for one AudioItem.
 */
final class Audioplayer_1588565074_d6c4987ee3$16
    implements PlaylistLoader.PlaylistListener
{
    final Audioplayer_1588565074_d6c4987ee3 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(RemotePlaylist response)
    {
        outer.onPlaylistDataLoaded(item, response);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if (i == -3 || i == -1)
        {
            outer.loadErrorMessage = s;
        }
    }

    Audioplayer_1588565074_d6c4987ee3$16(Audioplayer_1588565074_d6c4987ee3 audioplayer_1588565074_d6c4987ee3_1, AudioItem audioitem)
    {
        outer = audioplayer_1588565074_d6c4987ee3_1;
        item = audioitem;
    }
}
