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
        this$0.resetTrackInfo();
        // Called here before the fields are filled, whereas the track-info listener calls it
        // after.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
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
