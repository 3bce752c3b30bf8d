package com.lorberia.adella;

/** Hears the tags read from a track's file. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
