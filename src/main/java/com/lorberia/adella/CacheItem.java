package com.lorberia.adella;

/**
 * One entry of the audio cache: its download status and progress, whether its file is cached, and
 * the file's name in the cache directory.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    public String fileName = "";

    /** A new item: READY, not cached, with no file name. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
