package com.lorberia.adella;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a remote playlist (m3u or pls) with an HTTP GET off the main thread and hands its entries,
 * or an error, to the listener on the main thread.
 */
final class PlaylistLoader {
    /** The URL could not be reached or read. */
    static final int ERROR_IO = -1;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP = -2;
    /** The answer is not an m3u or pls playlist. */
    static final int ERROR_NOT_A_PLAYLIST = -3;

    interface PlaylistListener {
        void onLoaded(RemotePlaylist playlist);

        void onError(String message, int code);
    }

    private PlaylistLoader() {
    }

    static void load(String url, PlaylistListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        main.post(() -> listener.onError("HTTP " + status + " for " + url, ERROR_HTTP));
                        return;
                    }
                    List<AudioItem> entries = parse(read(connection.getInputStream()));
                    if (entries.isEmpty()) {
                        main.post(() -> listener.onError("Not a playlist: " + url, ERROR_NOT_A_PLAYLIST));
                    } else {
                        main.post(() -> listener.onLoaded(new RemotePlaylist(url, entries)));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                main.post(() -> listener.onError(String.valueOf(e.getMessage()), ERROR_IO));
            }
        }, "PlaylistLoader").start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The entries of a pls ([playlist], FileN= and TitleN=) or m3u (a URL a line, #EXTINF titles)
     * text; none when it is neither, such as a line that is no URL.
     */
    static List<AudioItem> parse(String text) {
        List<AudioItem> entries = new ArrayList<>();
        String[] lines = text.trim().split("\\r?\\n");
        boolean pls = lines[0].trim().equalsIgnoreCase("[playlist]");
        String title = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (pls) {
                int equals = line.indexOf('=');
                if (line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
                    String number = line.substring(4, equals);
                    String entryTitle = find(lines, "Title" + number + "=");
                    entries.add(remote(entryTitle, line.substring(equals + 1).trim()));
                }
            } else if (line.startsWith("#EXTINF:")) {
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (!line.matches("(?i)https?://\\S+")) return new ArrayList<>();
                entries.add(remote(title, line));
                title = null;
            }
        }
        return entries;
    }

    private static String find(String[] lines, String key) {
        for (String line : lines) {
            if (line.trim().regionMatches(true, 0, key, 0, key.length())) return line.trim().substring(key.length());
        }
        return null;
    }

    private static AudioItem remote(String title, String url) {
        return new AudioItem(title != null ? title : url, "", url, AudioItem.TYPE_REMOTE_AUDIO);
    }
}
