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
        Audioplayer_1588565086_83edca201c.access$5300(this.this$0);
        // Here access$5500 runs before the fields are filled, unlike in the $17 listener.
        Audioplayer_1588565086_83edca201c.access$5500(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        Audioplayer_1588565086_83edca201c.access$5100(this.this$0);
        this.this$0.editingTags = true;
        this.this$0.showDialog(2);
    }
}
