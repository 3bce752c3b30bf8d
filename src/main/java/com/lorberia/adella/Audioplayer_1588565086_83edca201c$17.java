package com.lorberia.adella;

final class Audioplayer_1588565086_83edca201c$17 implements TrackInfoListener {
    // outer class
    final /* synthetic */ Audioplayer_1588565086_83edca201c this$0;
    // parameter
    private final /* synthetic */ AudioItem item;
    
    // constructor
    Audioplayer_1588565086_83edca201c$17(/* synthetic */ final Audioplayer_1588565086_83edca201c this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.item = val$track;
        
    }
    
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // removeDialog
        this.this$0.removeDialog(3);
        Audioplayer_1588565086_83edca201c.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty rather than null.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        Audioplayer_1588565086_83edca201c.access$5100(this.this$0);
        // editingTags is set before showDialog(2), and access$5500 runs between them.
        this.this$0.editingTags = true;
        Audioplayer_1588565086_83edca201c.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
