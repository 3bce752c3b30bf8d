package com.lorberia.adella;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME into a new map and registers it with AudioCacheService
 * under that name. LOADED, FILE_NOT_FOUND and ERROR carry FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends CacheIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
            broadcast("com.lorberia.adella.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("com.lorberia.adella.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (Exception e) {
            broadcast("com.lorberia.adella.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
