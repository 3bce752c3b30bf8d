/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its progress in the status field
 * and in shared preferences under "STATUS", and reports results as local broadcasts. The static
 * currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it. CANCEL is handled in onStartCommand on the main thread, before queued intents run, by
 * setting flags that the worker checks after loading or building. The static query helpers read
 * the persisted status, so other components can check progress without a reference to the service.
 */
package com.lorberia.adella;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588565069_9e5b993303_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, in onStartCommand; once set, every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name, and onDestroy checks it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1588565069_9e5b993303_PlaylistManager()
    {
        super("Audioplayer_1588565069_9e5b993303_PlaylistManager");
        // Set in memory only; nothing is written to preferences until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null unless the file loads, is not cancelled or failed, and passes the age check;
     * only that path sets FRESH and notifies AudioService. Example: with maxAgeMillis 86,400,000
     * (one day) and a timestamp two days old, age is 172,800,000, so the status becomes STALE and
     * null is returned. A maxAgeMillis of 0 or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader current = loader;
        Playlist playlist = null;
        if (current != null)
        {
            PlaylistStatus failure;
            try
            {
                // Taken before load runs, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, neither branch runs and the status
                // stays LOADING; onHandleIntent then reports the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A positive max age rejects stored playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // read is called only after the age check passes.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Shared prefix of the action and broadcast names; the extra keys use a different prefix and
     * do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.";
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent uses one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.action.LOAD", null, context, com.lorberia.adella.Audioplayer_1588565069_9e5b993303_PlaylistManager.class);
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * plus an error broadcast; an IOException from write falls through to the same path after
     * printing the trace.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here means onDestroy sees status SAVING and leaves this
            // write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes before returning, so readStatus sees the new value as soon as setStatus
     * returns.
     */
    private void persistStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
                return;
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
        }
        return playliststatus;
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        persistStatus("STATUS", playliststatus);
    }

    /**
     * Sends the current status, so callers must set the failure status first; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // broadcaster is assigned in onCreate, which the framework runs before any onHandleIntent.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Based on the persisted status, so it works from any context without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when no save is in progress, while a pending or
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME");
            // One day when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and takes priority over a result: a loaded
                // playlist is discarded. A cancelled expander left from an earlier EXPAND also
                // counts.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra gives the reason set by loadPlaylist, for example STALE or
                // NOT_FOUND.
                if (playlist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Assigned before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            }
            return;
        }
        if ("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            boolean saveAfterExpanding = false;
            // Each ID defaults to 0 when its extra is absent; 0 names no resource, so
            // getStringArray would throw Resources.NotFoundException and callers must supply all
            // four.
            int filesResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME");
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.lorberia.adella.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            Playlist playlist;
            Resources resources;
            // Checked before building, so a cancel that arrives before expansion starts skips the
            // resource reads.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;
            } else
            if (current == null)
            {
                playlist = null;
            } else
            if ((resources = getResources()) == null)
            {
                playlist = null;
            } else
            {
                // The new playlist keeps the current id and title and copies description, author,
                // artwork and genre; its tracks come from the four arrays, passed in the order
                // files, titles, descriptions, types.
                expander = new Playlist.PlaylistBuilder(current.id, current.title);
                if (expander == null)
                {
                    playlist = null;
                } else
                {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistBuilder builder = expander;
                    builder.description = current.description;
                    builder.author = current.author;
                    builder.artwork = current.artwork;
                    builder.genre = current.genre;
                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel that arrives during the build takes priority over the built playlist, which
            // is then dropped.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                // AudioService is notified before currentPlaylist is replaced and the expanded
                // broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // Saves the expanded playlist, so the status goes EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
        if ("com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled; the CANCEL intent is still queued afterwards and does no work
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
