package com.lorberia.adella;

import java.util.List;

/** The entries of a remote m3u or pls playlist, each a remote audio track. */
final class RemotePlaylist {
    final String url;
    final List<AudioItem> entries;

    RemotePlaylist(String url, List<AudioItem> entries) {
        this.url = url;
        this.entries = entries;
    }
}
