package com.lorberia.adella;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * A track's tags, as its file's metadata gives them (null where the file has none).
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;

    /**
     * Reads the tags of a sound in the app's assets, or of a file at an absolute path, off the main
     * thread. The listener gets them on the main thread; if the file can't be read, onError runs
     * there instead.
     */
    static void read(Context context, String path, TrackInfoListener listener, Runnable onError) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                if (path.startsWith("/")) {
                    retriever.setDataSource(path);
                } else {
                    try (AssetFileDescriptor asset = app.getAssets().openFd(path)) {
                        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                    }
                }
                TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                main.post(() -> listener.onTrackInfo(info));
            } catch (Exception e) {
                main.post(onError);
            }
        }, "TrackInfo").start();
    }
}
