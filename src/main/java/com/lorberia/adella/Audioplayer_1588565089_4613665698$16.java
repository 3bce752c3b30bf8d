package com.lorberia.adella;

// Referenced classes of package com.lorberia.adella:
//            Audioplayer_1588565089_4613665698, AudioItem

final class Audioplayer_1588565089_4613665698$16
    implements PlaylistLoader.PlaylistListener
{

    /**
     * Listener that holds the outer instance and the item whose tracks are being loaded.
     */
    final Audioplayer_1588565089_4613665698 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(RemotePlaylist playlisttracks)
    {
        // Passes the item together with its loaded tracks to the outer instance.
        this$0.onPlaylistDataLoaded(val$item, playlisttracks);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 store the message; all other codes are ignored.
        if(i == -1 || i == -3)
            this$0.loadErrorMessage = s;
    }

    Audioplayer_1588565089_4613665698$16(Audioplayer_1588565089_4613665698 _pg, AudioItem audioitem)
    {
        super();
        this$0 = _pg;
        val$item = audioitem;
    }
}
