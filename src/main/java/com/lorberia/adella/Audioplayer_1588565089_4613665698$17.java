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
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null track info leaves artist, album and genre as empty strings, not null.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audioplayer_1588565089_4613665698$17(Audioplayer_1588565089_4613665698 _pg, AudioItem audioitem)
    {
        super();
        this$0 = _pg;
        val$item = audioitem;
    }
}
