package com.lorberia.adella;

/**
 * Fills the player's info fields for one item from the fetched track info and then shows dialog 2.
 */
final class Audioplayer_1588565077_0875c874ea$17
implements TrackInfoListener {
    final Audioplayer_1588565077_0875c874ea audioplayer;
    final AudioItem audioItem;

    Audioplayer_1588565077_0875c874ea$17(Audioplayer_1588565077_0875c874ea audioplayer_1588565077_0875c874ea, AudioItem audioItem) {
        this.audioplayer = audioplayer_1588565077_0875c874ea;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1588565077_0875c874ea.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.audioItem.title;
        if (null != trackInfo) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoGenre = trackInfo.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.audioItem.description;
        Audioplayer_1588565077_0875c874ea.access$5100(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        Audioplayer_1588565077_0875c874ea.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
