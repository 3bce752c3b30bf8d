/*
 * Passes the result of loading a playlist for one AudioItem back to the
 * Audioplayer_1588565089_4613665698 object it was built with: a successful load goes to
 * onPlaylistDataLoaded, and some errors store their message.
 */
package com.lorberia.adella;

final class Audioplayer_1588565089_4613665698$16
    implements PlaylistLoader.PlaylistListener
{

    final Audioplayer_1588565089_4613665698 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(RemotePlaylist playlist)
    {
        activity.onPlaylistDataLoaded(item, playlist);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 store the message; any other code is dropped without effect.
        if(code == -1 || code == -3)
            activity.loadErrorMessage = message;
    }

    Audioplayer_1588565089_4613665698$16(Audioplayer_1588565089_4613665698 audioplayer, AudioItem audioitem)
    {
        super();
        activity = audioplayer;
        item = audioitem;
    }
}
