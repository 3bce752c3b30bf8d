package com.lorberia.adella;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache. Its results go out as local broadcasts that carry the request's
 * extras back. One that AudioCacheService starts with startForegroundService (foreground) must call
 * startForeground, which it does on every start, on the "audio_cache" channel that
 * AudioCacheService creates.
 */
abstract class CacheIntentService extends IntentService {
    private final boolean foreground;

    CacheIntentService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
