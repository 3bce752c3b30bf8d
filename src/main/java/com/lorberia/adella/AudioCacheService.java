/*
 * Keeps an AudioCacheMap of per-URI download state for one named cache file, and turns requests
 * (from onStartCommand, the AudioCacheApi methods or a binder) into intents for the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. The results of
 * those services come back as local broadcasts to four inner receivers, which update the map and
 * re-announce them as AudioCache.broadcast.* local broadcasts. The receivers and handlers share
 * the current map and name, the set of pending downloads, a foreground counter that keeps the
 * download notification up, and the names of the file being loaded and saved. A static name-to-map
 * registry holds maps between switches; startSaving registers a map under the file name before the
 * saver is started. onCreate must run before any broadcast is sent, because it sets the
 * LocalBroadcastManager and registers the receivers that onDestroy removes.
 */
package com.lorberia.adella;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    AudioCacheService: keeps the audio download cache of the current cache file and
    passes download, load and save results on as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set in onCreate and used by every broadcast helper, so a broadcast sent before onCreate
     * would throw a NullPointerException.
     */
    LocalBroadcastManager localBroadcastManager;

    private String currentCacheName = "";   // the name of the current cache that this service manages.
    /**
     * Created on the first addPendingDownload and reset to null whenever the last entry is
     * removed, so null and empty both mean nothing is pending; isPendingDownload treats null as
     * empty.
     */
    private Set<String> pendingDownloads;   // the downloads that this service initiated but has not yet completed.

    private CacheStatusListener externalListener;   // external listener/notifier that will receive cache status changes.

    private FileDownloaderReceiver downloaderReceiver;  // the broadcast receiver for FileDownloader's broadcasts.

    /**
     * Becomes the deleteListener of each map made current here, whether new or taken from the
     * registry. A deletion result becomes a DELETED broadcast with key and path, and a failure
     * becomes an ERROR broadcast with a localized message that contains the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted)
        {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    private AudioCacheMap cacheMap;

    /**
     * Built in the constructor and attached as statusListener to every map made current; each
     * status change stamps lastChangeTime, which is what hasChangedSinceSave and so every
     * conditional save depend on.
     */
    private CacheStatusListener statusCallback;

    /**
     * The size argument given to every AudioCacheMap constructed by this service, in the
     * constructor, onCreate and switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service;
     * created lazily by the first registration.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * A null or empty name is ignored, a null map removes the entry for the name, and a non-null
     * map replaces whatever was registered under that name; the null checks matter because a
     * ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCacheMap(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }

            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(cacheName, map);
                } else {
                    cachesByName.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {
        return cacheName != null && cacheName.length() > 0 && cachesByName != null ? cachesByName.get(cacheName) : null;
    }

    /**
     * Writes notfound_<cacheName> = true to the private "AudioCacheService" preferences. Nothing
     * in this class clears the flag.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // For a cache named "a.cache" the key is "notfound_a.cache";
                    // mergeAndDeleteCache reads that same key and starts no merge once it is true.
                    editor.putBoolean("notfound_" + cacheName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a getBoolean right after sees the flag.
                    editor.apply();
                }
            }
        }

    }

    /**
     * Name of the file whose save is running, "" when none after onCreate; each SAVED, CANCELLED
     * or ERROR from the saver for that name clears it again.
     */
    private String savingFilename;

    /**
     * A request for the file already being saved is dropped, not queued. The map goes into the
     * registry under the file name before the saver starts, and the saver intent carries only that
     * file name. ContextCompat.startForegroundService uses startForegroundService on API 26 and
     * later and startService before that.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.lorberia.adella.extra.FILENAME", fileName);
            this.savingFilename = fileName;
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * When a map is already registered under the name, it gets this service's listeners and
     * becomes current; with merge set and a different current map, it first absorbs that map's
     * entries through mergeFrom. During a load the map registered under the name is normally the
     * current one itself, so the merge is skipped; only a different map registered under that name
     * takes over. currentCacheName is set on both paths.
     */
    private void switchCache(String cacheName, boolean merge) {
        AudioCacheMap map = getCacheMap(cacheName);
        if (map == null) {
            // With no map registered under this name, a fresh empty map becomes current (a merge
            // keeps the map in use) and is registered before the load starts, so calls made during
            // the load go to it. A LOADED broadcast later runs switchCache again with merge set.
            if (!merge || this.cacheMap == null)
                this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            // The fresh map got only the delete callback from its constructor; without the status
            // listener its changes would not stamp lastChangeTime or be broadcast.
            this.cacheMap.statusListener = this.statusCallback;
            registerCacheMap(cacheName, this.cacheMap);
            this.loadCache(cacheName);
        } else {
            map.deleteListener = this.deleteCallback;
            map.statusListener = this.statusCallback;
            // The identity check keeps a map from merging into itself when the registered map is
            // already the current one.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }

            this.cacheMap = map;
        }

        // Set last; the receivers compare each broadcast's AUDIO_CACHE_FILENAME extra with this
        // value to tell whether it concerns the current cache.
        this.currentCacheName = cacheName;
    }

    /**
     * Completes a MERGE_AND_DELETE load reported as LOADED. It returns false for an empty name,
     * for the current cache (so the current file is never deleted this way) and when no map is
     * registered under the name. Otherwise the registered map absorbs the current map's entries,
     * becomes current and is registered under the current name. The other file is then deleted,
     * flagged not found and dropped from the registry, and true tells the loader receiver to stamp
     * a change and broadcast LOADED.
     */
    private boolean finishMergeAndDelete(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheName.equals(this.currentCacheName)) {
                return false;
            } else {
                AudioCacheMap map = getCacheMap(cacheName);
                if (map == null) {
                    return false;
                } else {
                    if (map != null) {
                        map.deleteListener = this.deleteCallback;
                        map.statusListener = this.statusCallback;
                        if (map != this.cacheMap && this.cacheMap != null) {
                            map.mergeFrom(this.cacheMap);
                        }

                        this.cacheMap = map;
                        // After this, getCacheMap(currentCacheName) returns the merged map, and
                        // the next save of the current cache writes the merged entries.
                        registerCacheMap(this.currentCacheName, this.cacheMap);
                    }

                    // getFileStreamPath resolves the bare name inside the app's private files
                    // directory, where the cache files are looked up by name.
                    File cacheFile = this.getFileStreamPath(cacheName);
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        // the merged cache file is deleted; the result is not used
                        (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                            }
                        })).execute(new String[]{cachePath});
                    }

                    // Flagging the name makes later mergeAndDeleteCache calls for it return
                    // without starting the loader again.
                    markNotFound(this, cacheName);
                    // Removing the entry means a later switchCache to this name finds no map and
                    // starts a fresh load.
                    if (cacheName != null && cacheName.length() > 0 && cachesByName != null) {
                        cachesByName.remove(cacheName);
                    }

                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Both times are wall-clock milliseconds and start at 0, so this is false until the first
     * change. Example: a change stamped 1000 after a save stamped 900 gives true; a change in the
     * same millisecond as the save gives false because the test is strict.
     */
    private boolean hasChangedSinceSave()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under the current name; startSaving ignores an empty name, so with no
     * current cache nothing is saved.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSaving(this.currentCacheName, this.cacheMap);
        }

    }

    /**
     * Raised once per download started by downloadFile and lowered on each finish, cancel or error
     * that belongs to the current cache or to a pending URI. When it reaches zero or less it is
     * reset to 0, the cache is saved if changed and the notification is removed; the reset keeps
     * extra completions from driving it below zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set by one update stay on the builder
     * until a later update overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The channel id must match the channel created in onCreate; only-alert-once keeps the
            // many progress rebuilds from alerting again, and ongoing keeps the notification from
            // being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                        .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. Examples:
     * "/data/x/a.mp3" gives "a.mp3", "C:\\a\\b.ogg" gives "b.ogg", "song.mp3" is returned whole,
     * "dir/" gives "" and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        String name = path;
        if (index >= 0)
            name = path.substring(index + 1);
        return name;
    }

    /**
     * Every download counts once, but all of them share one notification id, which PROGRESS
     * updates reuse through notify, so the single notification just shows the latest state.
     */
    private void startDownloadForeground(Notification notification)
    {
        ++foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * downloadFile and the DOWNLOADING broadcast both add the same URI; the set keeps one entry,
     * so one removal clears it.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }


    /**
     * Receives FileDownloader broadcasts. A broadcast changes the current map when its cache file
     * name equals the current name or when the current map already holds the URI; a DOWNLOADED for
     * another cache file is also passed to AudioCacheUpdater so that file gets the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.lorberia.adella.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache;
            boolean stopsForeground = false;
            // A missing cache file name counts as not current.
            if (cacheName != null && cacheName.equals(currentCacheName))
                isCurrentCache = true;
            else
                isCurrentCache = false;
            // Recording the URI as pending lets its completion lower foregroundCount even after
            // the current cache has changed.
            if ("com.lorberia.adella.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.containsItem(uri)))
                {
                    String toPath = intent.getStringExtra("com.lorberia.adella.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, toPath);
                }
            }
            // The DOWNLOADING branch above is a separate if, so a DOWNLOADING action also gets
            // here, misses this test and falls into the else chain, where it matches none of the
            // remaining actions and returns.
            if ("com.lorberia.adella.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (isCurrentCache || cacheMap.containsItem(uri))
                {
                    String toPath = intent.getStringExtra("com.lorberia.adella.extra.TO_PATH");
                    cacheMap.setCached(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    // The PendingIntent comes from the downloader broadcast's extras; a cancelled
                    // PendingIntent throws CanceledException, which is ignored so the rest of the
                    // bookkeeping still runs.
                    if (intent.getBooleanExtra("com.lorberia.adella.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorberia.adella.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                    }
                    // Decided before the URI is removed below, because isPendingDownload would
                    // return false afterwards.
                    if (isCurrentCache || isPendingDownload(uri))
                        stopsForeground = true;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, toPath);
                    if (stopsForeground)
                    {
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs even when the block above already updated the current map through
                // containsItem, so a URI present in both caches is recorded in both.
                if (!isCurrentCache)
                {
                    // the download belongs to another cache file, so that file is updated instead
                    String toPath = intent.getStringExtra("com.lorberia.adella.extra.TO_PATH");
                    if (cacheName != null && !cacheName.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty())
                    {
                        Intent updateIntent = new Intent("com.lorberia.adella.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.lorberia.adella.extra.AUDIO_CACHE_FILENAME", cacheName);
                        updateIntent.putExtra("com.lorberia.adella.extra.KEY", uri);
                        updateIntent.putExtra("com.lorberia.adella.extra.PATH", toPath);
                        // The early return skips nothing else; when the name, URI or path is
                        // missing the broadcast just ends with no update sent.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        return;
                    }
                }
            } else {
                // Progress only changes the notification, not the map; its text is the file-name
                // part of TO_PATH.
                if ("com.lorberia.adella.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                    if (uri == null || uri.length() <= 0 || !isCurrentCache && !cacheMap.containsItem(uri))
                        return;
                    long progressBytes = intent.getLongExtra("com.lorberia.adella.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lorberia.adella.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.lorberia.adella.extra.TO_PATH");
                    String fileName;
                    if (toPath != null)
                        fileName = fileNameOf(toPath);
                    else
                        fileName = "";
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Reusing the id of the foreground notification makes each update replace it
                    // instead of adding a notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
                // A cancel records CANCELLED and releases the pending entry and foreground count
                // by the same rules as a finished download, but sends no DOWNLOADED broadcast.
                if ("com.lorberia.adella.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.containsItem(uri)))
                    {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPendingDownload(uri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    // Any other action needs no handling here.
                    if (!"com.lorberia.adella.FileDownloader.broadcast.ERROR".equals(action)) {
                        return;
                    }

                    String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrentCache || cacheMap.containsItem(uri))) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.lorberia.adella.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries the downloader's text under
                        // FILE; broadcastError sends FILE as "" instead. broadcastErrorMessage, by
                        // contrast, puts the text under ERROR_MESSAGE and the key under FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lorberia.adella.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.lorberia.adella.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Same release rule as for DOWNLOADED and CANCELLED: only downloads of the
                        // current cache or ones this service recorded as pending lower
                        // foregroundCount.
                        if (isCurrentCache || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheSaver results; only a result for the file in savingFilename counts, so
     * results for a superseded or unknown file are ignored. Each of the three outcomes clears
     * savingFilename, so the next save of that file is accepted, and starts a load held in
     * pendingLoadName; only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName;
            if ("com.lorberia.adella.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename))
                {
                    // Stamped when the result arrives rather than when the save started, and
                    // compared against lastChangeTime by hasChangedSinceSave.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        loadCache(pendingLoadName);
                        // loadCache clears pendingLoadName only when it actually starts a load;
                        // this clears it even when loadCache dropped the request because that file
                        // was already loading.
                        pendingLoadName = "";
                    }
                }
            } else if ("com.lorberia.adella.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename))
                {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.lorberia.adella.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Stamped by the status callback and by each accepted LOADED broadcast; lastSaveTime is
     * stamped only by a SAVED result.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;

    private void saveCache(String fileName) {
        this.startSaving(fileName, this.cacheMap);
    }

    /**
     * Name of the file a normal load is running for, "" when idle after onCreate; MERGE_AND_DELETE
     * loads never set it.
     */
    private String loadingFilename;
    private String pendingLoadName;

    /**
     * A second request for the file already loading is dropped. Unlike saves, loads start
     * AudioCacheLoader with plain startService, and the result comes back to
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorberia.adella.extra.FILENAME", fileName);
            this.loadingFilename = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }

    }

    /**
     * Normal loads from loadCache and MERGE_AND_DELETE loads from mergeAndDeleteCache report
     * through the same broadcasts, told apart by the MERGE_AND_DELETE extra. A normal LOADED
     * counts only while its file is still the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorberia.adella.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.lorberia.adella.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge load leaves loadingFilename alone, since it never set it.
                        if (finishMergeAndDelete(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentCacheName))
                    {
                        // With merge set, switchCache makes the registered map current and folds
                        // in entries recorded since the switch if the loader registered a
                        // different map.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadName))
                            pendingLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.lorberia.adella.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename))
                {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
                return;
            }
            else if ("com.lorberia.adella.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                // A merge load that finds no file flags the name, so later mergeAndDeleteCache
                // calls skip it; markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.lorberia.adella.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            } else
            if ("com.lorberia.adella.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                // A failed merge load is silent and sets no flag, so a later mergeAndDeleteCache
                // for the same name tries again.
                if (intent.getBooleanExtra("com.lorberia.adella.extra.MERGE_AND_DELETE", false))
                    return;
                if (fileName != null && fileName.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives AudioCacheUpdater results for downloads that were passed on to another cache file.
     * SAVED sends the autoplay intent when asked and always broadcasts DOWNLOADED; CANCELLED and
     * ERROR broadcast nothing. In all three cases a key still pending releases its entry and its
     * share of foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String key;
            if ("com.lorberia.adella.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                key = intent.getStringExtra("com.lorberia.adella.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.lorberia.adella.extra.PATH");
                    if (intent.getBooleanExtra("com.lorberia.adella.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorberia.adella.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                    }
                    // A key that was not pending was never counted in foregroundCount here, so it
                    // only gets the DOWNLOADED broadcast.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.lorberia.adella.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("com.lorberia.adella.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.lorberia.adella.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("com.lorberia.adella.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * This setter and the three after it pass straight to the current map and do nothing when
     * there is none, as after onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }

    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }

    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }

    }

    public final void setItemComplete(String key, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, cached);
        }

    }

    /**
     * Returns true without a second request when the URI is already pending, true with READY and
     * ALREADY_IN_CACHE when it is cached and its file exists, and true after starting a download.
     * It returns false with no map, an empty URI or no network. overwrite only decides whether the
     * cached-file shortcut is taken.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPendingDownload(uri)) {
            return true;
        } else {
            if (this.cacheMap != null && uri != null && uri.length() > 0) {
                if (!overwrite && this.cacheMap.isCached(uri)) {
                    String path = this.cacheMap.getPath(uri);
                    if ((new File(path)).exists()) {
                        this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }

                if (NetworkChecker.isAvailable()) {
                    // A new file name is assigned to the key before TO_PATH is built, so getPath
                    // below returns the path of the new file.
                    this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    String fileName = this.cacheMap.newFileName(uri);
                    this.cacheMap.setFileName(uri, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.lorberia.adella.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.lorberia.adella.extra.TO_PATH", this.cacheMap.getPath(uri));
                    downloadIntent.putExtra("com.lorberia.adella.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.lorberia.adella.extra.AUTOPLAY", autoplay);
                    // The current name at start time; the receiver later compares the
                    // AUDIO_CACHE_FILENAME extra of FileDownloader broadcasts against
                    // currentCacheName to decide whether the result still belongs to the current
                    // cache.
                    downloadIntent.putExtra("com.lorberia.adella.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                    downloadIntent.putExtra("com.lorberia.adella.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.lorberia.adella.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.lorberia.adella.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.lorberia.adella.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    NotificationCompat.Builder builder = this.getNotificationBuilder();
                    Notification notification = builder.setContentText("").build();
                    // The foreground notification is posted and counted before the downloader
                    // starts, and the URI is recorded as pending after, so isPendingDownload is
                    // true for it once this call returns.
                    this.startDownloadForeground(notification);
                    this.startService(downloadIntent);
                    this.addPendingDownload(uri);
                    return true;
                }
            }

            return false;
        }
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * Plain download: reuses a cached file when present, and neither overwrites nor autoplays.
     */
    public final boolean download(String uri) {
        return this.downloadFile(uri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The status is not changed here;
     * that happens when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(uri);
            if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
                return;
            }

            Intent intent = new Intent("com.lorberia.adella.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lorberia.adella.extra.FROM_URI", uri);
            intent.putExtra("com.lorberia.adella.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lorberia.adella.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
            this.startService(intent);
        }

    }

    /**
     * Needs a map, a non-empty URI and an available network, and returns true whenever the URI is
     * cached, even when its path is empty and nothing is done. An existing file is deleted
     * asynchronously, and the callback then updates whichever map is current at that time. A file
     * that is already gone only has its flags reset here, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable()) {
            if (this.cacheMap.isCached(uri)) {
                final String path = this.cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    AudioCacheService.this.cacheMap.setCached(uri, false);
                                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        })).execute(new String[]{path});
                    } else {
                        this.cacheMap.setCached(uri, false);
                        this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.containsItem(key) : false;
    }

    public final boolean isCachedFile(String key) {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getTempPath(key) : "";
    }

    /**
     * A map exists from construction on, so calls made before onCreate have one to use. The status
     * callback is created here but attached to the map only in onCreate.
     */
    public AudioCacheService() {
        this.pendingLoadName = "";
        this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        this.statusCallback = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(key, status);
                if (AudioCacheService.this.externalListener != null) {
                    AudioCacheService.this.externalListener.onStatusChanged(key, status);
                }

            }
        };
    }

    /**
     * cacheName must not be null, since length is called on it first. Names flagged not found and
     * the current cache are skipped; otherwise AudioCacheLoader gets a MERGE_AND_DELETE load,
     * whose LOADED broadcast leads to finishMergeAndDelete.
     */
    public final void mergeAndDeleteCache(String cacheName) {
        if (cacheName.length() > 0) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + cacheName, false);
                }
            }

            if (!notFound && !cacheName.equals(this.currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorberia.adella.extra.FILENAME", cacheName);
                intent.putExtra("com.lorberia.adella.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }

    }

    /**
     * cacheName must not be null. The same name is a no-op. With no current name yet, switchCache
     * merges, so entries recorded before any cache was chosen are kept. Otherwise the old map is
     * registered and saved under the old name and switchCache runs without merge. Example: current
     * "a", new "b" with nothing registered: "a" is saved, an empty map becomes current as "b" and
     * a load of "b" starts.
     */
    public final void setCurrentCache(String cacheName) {
        if (cacheName.length() > 0) {
            if (this.cacheMap != null) {
                if (cacheName.equals(this.currentCacheName)) {
                    return;
                }

                if (this.currentCacheName == null || this.currentCacheName.length() <= 0) {
                    this.switchCache(cacheName, true);
                    return;
                }

                // Registering here keeps the old map reachable by name even when startSaving drops
                // the request because a save of that file is already running.
                registerCacheMap(this.currentCacheName, this.cacheMap);
                this.saveCache(this.currentCacheName);
            }

            this.switchCache(cacheName, false);
        }
    }

    /**
     * Every broadcast helper sends a local broadcast with an AudioCache.broadcast.* action and the
     * DEFAULT category, carrying FROM_URI and TO_PATH, FILENAME, or FILE with a message or status.
     */
    private void broadcastDownloading(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FROM_URI", uri);
        intent.putExtra("com.lorberia.adella.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FROM_URI", uri);
        intent.putExtra("com.lorberia.adella.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FROM_URI", uri);
        intent.putExtra("com.lorberia.adella.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FROM_URI", uri);
        intent.putExtra("com.lorberia.adella.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorberia.adella.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is sent as its enum name, so a receiver can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.lorberia.adella.extra.STATUS", status.name());
        intent.putExtra("com.lorberia.adella.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error names no file, so FILE is "".
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker.isAvailable, used by downloadFile and deleteCachedFile, relies on this
        // application context.
        NetworkChecker.context = getApplicationContext();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE; PROGRESS updates use this
        // manager.
        notificationManager = (NotificationManager)getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps updates silent. VISIBILITY_SECRET hides the notification on a
            // secure lock screen. The channel id must match the one used in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map is kept; only a missing map or the shared EMPTY map is replaced.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }

        // Attaching the status listener here is what makes changes to the constructor's map stamp
        // lastChangeTime.
        this.cacheMap.statusListener = this.statusCallback;
        IntentFilter filter;
        // Each null check means a receiver is created and registered once per instance; onDestroy
        // sets the fields back to null.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.lorberia.adella.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorberia.adella.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorberia.adella.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorberia.adella.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorberia.adella.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.lorberia.adella.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorberia.adella.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorberia.adella.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // The saving name is reset only when the saver receiver is newly registered, so
                // startSaving's duplicate check starts from "".
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.lorberia.adella.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorberia.adella.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorberia.adella.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorberia.adella.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.lorberia.adella.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorberia.adella.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorberia.adella.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the name keeps the save below from being taken for a duplicate of a save
            // already running.
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // startSaving registers the map under the current name before cacheMap is set to null, so
        // the registry still holds it for the saver; the saver's result is no longer received.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorberia.adella.AudioCache.action.START")) {
            ; // nothing to do
        } else {
            if (action.equals("com.lorberia.adella.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                // A save with no FILENAME falls back to the current cache name; when both are
                // empty, startSaving ignores the request.
                if ((fileName == null || fileName.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    fileName = this.currentCacheName;
                }

                // With ONLY_IF_CHANGED set, the save starts only when a status change or load came
                // after the last SAVED result.
                if (!intent.getBooleanExtra("com.lorberia.adella.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                    this.saveCache(fileName);
                }
            } else if (action.equals("com.lorberia.adella.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.lorberia.adella.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    fileName = this.currentCacheName;
                }

                // loadCache ignores an empty name and one that is already loading.
                this.loadCache(fileName);
            } else if (action.equals("com.lorberia.adella.AudioCache.action.SET_ITEM")) {
                ; // nothing to do
            } else if (action.equals("com.lorberia.adella.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.lorberia.adella.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.lorberia.adella.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorberia.adella.extra.AUTOPLAY_INTENT");
                // The boolean result is not reported; outcomes reach listeners through the
                // broadcasts.
                this.downloadFile(uri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.lorberia.adella.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.lorberia.adella.extra.FROM_URI");
                this.deleteCachedFile(uri);
            }
        }

        // START_NOT_STICKY: once killed, the service is not restarted unless start requests
        // are pending, so this method is not entered with a null intent for a restart. Every
        // intent sent here must carry an action.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds.
        return true;
    }
}
