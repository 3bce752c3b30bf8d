/*
 * Playlist listener that passes a loaded remote playlist, together with its AudioItem, back to the
 * outer player and stores the error message only for codes -3 and -1.
 */
package com.lorberia.adella;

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
    public final void onError(String message, int code)
    {
        // Any other error code leaves loadErrorMessage unchanged.
        if (code == -3 || code == -1)
        {
            outer.loadErrorMessage = message;
        }
    }

    Audioplayer_1588565074_d6c4987ee3$16(Audioplayer_1588565074_d6c4987ee3 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
