package com.lorberia.adella;

import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache items of one cache file, keyed by uri. It holds at most maxSize items: the least
 * recently used one goes first, its cached file is deleted and deleteListener hears the result.
 * Status and progress changes are reported to statusListener. The methods are synchronized, as
 * AudioCacheSaver and AudioCacheUpdater use maps on their worker threads.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The suffix FileDownloader adds to a file's path while it downloads it. */
    static final String TEMP_SUFFIX = ".tmp";

    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, the first item is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), new File(getDirectory(), eldest.getValue().fileName).getPath());
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onDeleted(boolean deleted) {
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /** The "audio_cache" folder in the app's files directory; every cache file's items share it. */
    public String getDirectory() {
        return new File(NetworkChecker.context.getFilesDir(), "audio_cache").getPath();
    }

    /** A name no other download uses, so a new download never overwrites a cached file. */
    public String newFileName(String uri) {
        return UUID.randomUUID().toString();
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** The item's file in getDirectory(), or "" while the item has no file name. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item == null || item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /** The file that FileDownloader writes while downloading, or "" while the item has no file name. */
    public String getTempPath(String uri) {
        String path = getPath(uri);
        return path.isEmpty() ? "" : path + TEMP_SUFFIX;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        setProgressAndStatus(uri, item(uri).progress, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        setProgressAndStatus(uri, progress, item(uri).status);
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    /** The item itself, or an empty one (not added) for an unknown uri. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** Adds other's items to this map; where both hold a uri, other's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** The item for uri, added if it is new. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /** Writes the items, least recently used first, to file as a JSON array. */
    synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                    .put("cached", item.cached).put("status", item.status.name()).put("progress", item.progress));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads a map that save wrote. A missing file throws FileNotFoundException. */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("uri"));
            item.fileName = object.getString("fileName");
            item.cached = object.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
        }
        return map;
    }
}
