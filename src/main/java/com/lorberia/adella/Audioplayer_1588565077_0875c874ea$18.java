package com.lorberia.adella;

/**
 * Shows the info dialog for an item without track info. Only title and description are filled, and
 * every other field is blanked so nothing from a previous track remains.
 */
final class Audioplayer_1588565077_0875c874ea$18
implements Runnable {
    final Audioplayer_1588565077_0875c874ea audioplayer;
    final AudioItem audioItem;

    Audioplayer_1588565077_0875c874ea$18(Audioplayer_1588565077_0875c874ea audioplayer_1588565077_0875c874ea, AudioItem audioItem) {
        this.audioplayer = audioplayer_1588565077_0875c874ea;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588565077_0875c874ea.access$5300(this.audioplayer);
        Audioplayer_1588565077_0875c874ea.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.audioItem.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.audioItem.description;
        Audioplayer_1588565077_0875c874ea.access$5100(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        this.audioplayer.showDialog(2);
    }
}
