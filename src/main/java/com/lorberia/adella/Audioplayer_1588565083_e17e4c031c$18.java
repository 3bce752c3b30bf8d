package com.lorberia.adella;

final class Audioplayer_1588565083_e17e4c031c$18 implements Runnable {
    final Audioplayer_1588565083_e17e4c031c outer;
    final AudioItem val$item;

    Audioplayer_1588565083_e17e4c031c$18(Audioplayer_1588565083_e17e4c031c audioplayer, AudioItem item) {
        outer = audioplayer;
        val$item = item;
    }

    /**
     * Shows dialog 2 for the captured item with every track field blank, in place of dialog 3.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1588565083_e17e4c031c.access$5300(outer);
        Audioplayer_1588565083_e17e4c031c.access$5500(outer);
        outer.itemName = val$item.name;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.itemImage = val$item.image;
        Audioplayer_1588565083_e17e4c031c.access$5100(outer);
        // Set before showDialog(2), as in the track info listener.
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
