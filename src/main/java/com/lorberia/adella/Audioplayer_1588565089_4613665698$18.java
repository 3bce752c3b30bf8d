package com.lorberia.adella;

// Referenced classes of package com.lorberia.adella:
//            Audioplayer_1588565089_4613665698, AudioItem

final class Audioplayer_1588565089_4613665698$18
    implements Runnable
{

    final Audioplayer_1588565089_4613665698 this$0;
    final AudioItem val$item;

    /**
     * Same steps as the track-info listener, but with no track info available. Artist, album,
     * genre and comment are blanked, and title and description come from the item.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588565089_4613665698.access$5300(this$0);
        // Called here before the fields are filled, whereas the track-info listener calls it
        // after.
        Audioplayer_1588565089_4613665698.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588565089_4613665698.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1588565089_4613665698$18(Audioplayer_1588565089_4613665698 _pg, AudioItem audioitem)
    {
        super();
        this$0 = _pg;
        val$item = audioitem;
    }
}
