/*
 * Runs each download request on the CacheIntentService worker. It opens an HTTP connection to the
 * source, checks the status and content type, copies the body into a temporary file beside the
 * target, then renames that file into place, broadcasting the start, each chunk's progress and the
 * outcome. onStartCommand runs on the main thread and records each cancel in a concurrent map
 * keyed by source uri. The worker's copy loop checks that map between reads, so a cancel can stop
 * a download that is already running. Any IOException deletes the temporary file and ends in an
 * ERROR broadcast that carries the exception message.
 */
package com.lorberia.adella;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through TO_PATH + ".tmp", one download at a time. It
 * sends ACCEPT_HEADER as Accept and refuses a Content-Type listed in UNACCEPTABLE_MIME_TYPES. The
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts carry the request's extras back.
 */
public class FileDownloader extends CacheIntentService {
    /**
     * A cancel intent passes through both onStartCommand, which records its time, and
     * onHandleIntent, which returns at once.
     */
    private static final String ACTION_CANCEL = "com.lorberia.adella.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus an event name such as PROGRESS.
     */
    private static final String BROADCAST = "com.lorberia.adella.FileDownloader.broadcast.";

    /** The TIMESTAMP of the last cancel of each uri; downloads requested before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /** A cancel is taken here, on the main thread, so that it reaches the download running on the worker. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so every download of that uri
            // requested up to now counts as cancelled. A later cancel for the same uri replaces
            // the earlier time.
            cancelTimes.put(intent.getStringExtra("com.lorberia.adella.extra.FROM_URI"),
                    intent.getLongExtra("com.lorberia.adella.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel still reaches the worker queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel recorded at 1000 stops requests stamped 1000 or 900, but not one stamped 1001,
     * because the comparison is cancelTime >= timestamp.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.lorberia.adella.extra.TO_PATH"));
        // The temporary file sits in the target's directory, so the final renameTo only moves it
        // within that directory.
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        // A request without TIMESTAMP gets 0, so any recorded cancel of the same uri stops it.
        long timestamp = intent.getLongExtra("com.lorberia.adella.extra.TIMESTAMP", 0);
        broadcast(BROADCAST + "DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.lorberia.adella.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status other than 200, including 206, becomes
            // an IOException and so an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            // Only the media type is kept, lower-cased: "text/HTML; charset=utf-8" becomes
            // "text/html". A missing Content-Type becomes the string "null" and is matched like
            // any other value.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptableTypes = intent.getStringArrayListExtra("com.lorberia.adella.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // getContentLength gives -1 when the size is unknown, so TOTAL_BYTES is then 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // The check runs after a chunk is read but before it is written, so that chunk
                    // is dropped. A cancel that arrives after the last read does not stop the
                    // download.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress accumulates per chunk: reads of 8192 and then 3000 bytes send
                    // PROGRESS_BYTES 8192 and then 11192.
                    broadcast(BROADCAST + "PROGRESS", new Intent(intent)
                            .putExtra("com.lorberia.adella.extra.PROGRESS_BYTES", done)
                            .putExtra("com.lorberia.adella.extra.TOTAL_BYTES", total));
                }
            }
            // By this point try-with-resources has closed both streams, so the temporary file is
            // complete and released before it is deleted or renamed.
            if (cancelled) {
                temp.delete();
                broadcast(BROADCAST + "CANCELLED", intent);
            } else if (temp.renameTo(target)) {
                broadcast(BROADCAST + "DOWNLOADED", intent);
            } else {
                // renameTo reports failure by returning false, so it is turned into an exception
                // that reaches the cleanup and ERROR path below.
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            temp.delete();
            broadcast(BROADCAST + "ERROR", new Intent(intent).putExtra("com.lorberia.adella.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // connection stays null only when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
