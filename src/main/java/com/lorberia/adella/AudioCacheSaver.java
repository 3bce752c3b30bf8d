/*
 * Looks up the map that AudioCacheService registered under the intent's FILENAME and writes it
 * with AudioCacheMap.save to the app file of that name.
 */
package com.lorberia.adella;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the file of that name. SAVED and ERROR carry
 * FILENAME back.
 */
public class AudioCacheSaver extends CacheIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A name with no registered map has nothing to write, so ERROR is sent and the file is
        // left unchanged.
        if (map == null) {
            broadcast("com.lorberia.adella.AudioCacheSaver.broadcast.ERROR", intent);
            return;
        }
        try {
            // save writes through AtomicFile, so a failed write keeps the previous file.
            map.save(getFileStreamPath(fileName));
            broadcast("com.lorberia.adella.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException | JSONException e) {
            broadcast("com.lorberia.adella.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
