package com.lorberia.adella;

// Referenced classes of package com.lorberia.adella:
//            Audioplayer_1588565089_4613665698, AudioItem, TrackInfo

final class Audioplayer_1588565089_4613665698$17
    implements TrackInfoListener
{

    final Audioplayer_1588565089_4613665698 this$0;
    final AudioItem val$item;

    /**
     * Removes dialog 3, fills the info fields and shows dialog 2. Title and description always
     * come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1588565089_4613665698.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null track info leaves artist, album and genre as empty strings, not null.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1588565089_4613665698.access$5100(this$0);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this$0.showingTrackInfo = true;
        Audioplayer_1588565089_4613665698.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1588565089_4613665698$17(Audioplayer_1588565089_4613665698 _pg, AudioItem audioitem)
    {
        super();
        this$0 = _pg;
        val$item = audioitem;
    }
}
