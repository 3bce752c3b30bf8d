package com.lorberia.adella;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current cache: its registered map, or else its file, is updated and written back.
 * SAVED and ERROR carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class AudioCacheUpdater extends CacheIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lorberia.adella.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra("com.lorberia.adella.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorberia.adella.extra.KEY");
        String path = intent.getStringExtra("com.lorberia.adella.extra.PATH");
        File file = getFileStreamPath(cacheName);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            broadcast("com.lorberia.adella.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (Exception e) {
            broadcast("com.lorberia.adella.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
