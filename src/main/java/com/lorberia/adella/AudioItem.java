package com.lorberia.adella;

/**
 * One track of a playlist: a sound in the app's assets, a remote (http) audio file or a remote
 * playlist (m3u/pls), told apart by its track type.
 */
class AudioItem {
    static final String TYPE_LOCAL = "local";
    static final String TYPE_REMOTE_AUDIO = "remote_audio";
    static final String TYPE_REMOTE_PLAYLIST = "remote_playlist";

    final String title;
    final String description;
    final String path;
    final String trackType;
    /** An image of the track, where its playlist file names one. */
    String image;

    AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }

    boolean isRemote() {
        return TYPE_REMOTE_AUDIO.equals(trackType) || TYPE_REMOTE_PLAYLIST.equals(trackType);
    }
}
