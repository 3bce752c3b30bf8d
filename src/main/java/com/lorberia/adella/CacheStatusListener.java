package com.lorberia.adella;

/**
 * Hears of every status change of an audio cache item.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
