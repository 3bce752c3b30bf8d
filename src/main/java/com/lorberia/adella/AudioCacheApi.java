/*
 * Lets a client choose, merge and delete named cache maps, start or cancel downloads by uri,
 * delete cached files, and read or set an item's path, temporary path, progress, status and cached
 * flag by key.
 */
package com.lorberia.adella;

import android.app.PendingIntent;

/**
 * The calls a client makes on AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheApi {
    void setCurrentCache(String cacheName);

    void mergeAndDeleteCache(String cacheName);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getCacheItem(String key);

    boolean hasCacheItem(String key);

    boolean isCachedFile(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    String getCacheDirectory();

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemComplete(String key, boolean cached);
}
