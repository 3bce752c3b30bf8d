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
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.item.path;
        this.this$0.updateTrackInfo();
        // showingTrackInfo is set before showDialog(2), and prepareTrackInfoDialog runs between them.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
