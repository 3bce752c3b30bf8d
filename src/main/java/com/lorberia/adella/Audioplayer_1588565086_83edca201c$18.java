package com.lorberia.adella;

final class Audioplayer_1588565086_83edca201c$18 implements Runnable {
    // outer class
    final /* synthetic */ Audioplayer_1588565086_83edca201c this$0;
    // parameter
    private final /* synthetic */ AudioItem item;
    
    // constructor
    Audioplayer_1588565086_83edca201c$18(/* synthetic */ final Audioplayer_1588565086_83edca201c this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.item = val$track;
        
    }
    
    
    @Override
    public final void run() {
        // removeDialog
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike in the $17 listener.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.item.path;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
