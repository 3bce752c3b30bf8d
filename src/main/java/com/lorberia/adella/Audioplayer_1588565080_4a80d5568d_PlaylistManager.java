/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and saves a status name in private shared preferences
 * so the static isLoading, isSaving and isExpanding checks can read it from any Context. A loaded
 * or expanded playlist is kept in a static field shared across the process and also passed to
 * AudioService. Expand and save act on whatever that field holds, so they need an earlier
 * successful load, expand or setCurrentPlaylist call. A CANCEL request is caught in onStartCommand
 * on the main thread while a queued request may still be running. It sets volatile flags on the
 * service and on the current loader or expander, then stops the service.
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

public class Audioplayer_1588565080_4a80d5568d_PlaylistManager extends IntentService {

    /**
     * Preference key under which setStatus saves the status name; readStatus reads the same key
     * from the same preferences file.
     */
    private static final String STATUS = "STATUS";


    /**
     * Request actions read by onHandleIntent; CANCEL is also checked earlier, in onStartCommand.
     */
    static final String ACTION_LOAD = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, each sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered with that manager in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.broadcast.ERROR";


    /**
     * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
     * them.
     */
    static final String EXTRA_FILENAME = "com.lorberia.adella.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorberia.adella.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.lorberia.adella.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorberia.adella.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Preferences file name; saveStatus and readStatus must both use it with MODE_PRIVATE to see
     * the same status.
     */
    static final String SHARED_PREFERENCES_NAME = "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; the UI reads it through getCurrentPlaylist
     * after a LOADED or EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError sends this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that a cancel arriving on the main thread can reach the job the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by CANCEL it stays true for this instance; onStartCommand calls stopSelf right
     * after setting it.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is loaded; the
     * caller still has to pass this intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588565080_4a80d5568d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error, and sets status for each case
     * except cancel. Only a successful load is passed on to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the age is measured from when loading began,
            // not after a slow read.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load returns null without setting a status; onHandleIntent then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: timestamp 90,000,000 ms before now gives an age of 90,000,000; against a
            // max of one day (86,400,000) the playlist is stale.
            long ageMillis = now - loader.timestamp;

            // A timestamp in the future gives a negative age, which also counts as stale; a max
            // age of 0 or less turns the check off.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                // Playlist is considered to be out of date so don't load it.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The contents are read only after both checks pass, so a stale or failed file is
            // never parsed.
            Playlist playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    public Audioplayer_1588565080_4a80d5568d_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audioplayer_1588565080_4a80d5568d_PlaylistManager");
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * and no file is written. Otherwise the playlist is wrapped in a loader and written; the
     * loader field is replaced, so onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory value and the saved value stay the
     * same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * commit writes before it returns, unlike apply, so a static check such as isLoading made
     * right after sees the new status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor spe = prefs.edit();
        if (spe != null) {
            spe.putString(key, status.name());
            spe.commit();
        }
    }

    /**
     * Callers set the status first, because the broadcast carries the current status name so
     * receivers can tell which failure happened; the filename and playlist id extras are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }
    /**
     * Reads the saved status, not the field, so it works from any Context without a service
     * instance and keeps reporting the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both checks
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Prefix shared by the action and broadcast strings above, not by the extra keys.
        return "com.lorberia.adella.Audioplayer_1588565080_4a80d5568d.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a write already under way can finish; a
        // load that is running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
       // A null intent does nothing and sends no broadcast.
       if (intent == null) {
           return;
       }
       final String action = intent.getAction();
       if (ACTION_LOAD.equals(action)) {
           // LOADING is set before the filename is checked, so a missing name goes from LOADING to
           // ERROR_LOADING.
           setStatus(PlaylistStatus.LOADING);
           final String filename = intent.getStringExtra(EXTRA_FILENAME);
           // When the extra is absent, one day is the default.
           // createLoadIntent always sends 0 instead.
           final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

           if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
           }

           Playlist playlist = loadPlaylist(filename, maxAgeMillis);

           // Checked after loadPlaylist because a cancelled load returns null without a status;
           // the expander test also catches an expand cancelled earlier in this instance.
           if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               // Loading was cancelled. Broadcast this.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
           }

           // A null result means a stale, missing or failed file; the status set by loadPlaylist
           // goes out as EXTRA_STATUS, for example "STALE".
           if (playlist != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Keep the playlist so that the UI can find it.
               currentPlaylist = playlist;
               // Broadcast some information about the playlist.
               loadedIntent.putExtra(EXTRA_FILENAME, filename);
               loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(loadedIntent);
           } else {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
               notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(notLoadedIntent);
           }
       } else if (ACTION_EXPAND.equals(action)) {
           setStatus(PlaylistStatus.EXPANDING);
           // Takes a local snapshot, so the whole expand works on one playlist even if the static
           // field is replaced meanwhile.
           Playlist currentPlaylist = Audioplayer_1588565080_4a80d5568d_PlaylistManager.currentPlaylist;
           Playlist expandedPlaylist = null;
           String currentPlaylistId = null;
           if (currentPlaylist != null) {
               currentPlaylistId = currentPlaylist.id;
               // An absent extra gives resource id 0, which getStringArray cannot resolve and
               // throws Resources.NotFoundException for.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               // A null filename passes this test, so saving can still be asked for and
               // savePlaylist then rejects it with ERROR_SAVING; only an empty name turns saving
               // off.
               if (!"".equals(saveFilename)) {
                   saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               // Checked before any work, so a cancel that arrived during an earlier request stops
               // this expand at once.
               if (cancelled) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, currentPlaylist.id);
                   return;
               } else if (currentPlaylist != null) {
                   Resources res = getResources();
                   if (res != null) {
                       // The new builder keeps the old id, title, description, artwork, author and
                       // info; the tracks come from four string arrays read from resources.
                       expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                       if (expander != null) {
                           String[] locations = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descsResId);
                           String[] trackTypes = res.getStringArray(typesResId);
                           expander.description = currentPlaylist.description;
                           expander.artwork = currentPlaylist.artwork;
                           expander.author = currentPlaylist.author;
                           expander.info = currentPlaylist.info;
                           Playlist.PlaylistBuilder builder = expander.addTracks(locations, titles, descriptions, trackTypes);
                           expandedPlaylist = builder.build();
                       }
                   }
               }
               // Checked after build, so a cancel during addTracks or build wins over a finished
               // result.
               if (expander != null && expander.isCancelled()) {
                   // Expanding was cancelled.
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, currentPlaylistId);
                   return;
               }
               // On success, AudioService is told first, then the static field is replaced and
               // EXPANDED is sent; a save afterwards sends its own SAVED or error broadcast after
               // that.
               if (expandedPlaylist != null) {
                   setStatus(PlaylistStatus.EXPANDED);
                   // Tell AudioService that the playlist was expanded.
                   AudioService.onPlaylistExpanded(expandedPlaylist);
                   // Let the UI know we've finished expanding the playlist.
                   Intent message = new Intent();
                   message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                   message.addCategory(Intent.CATEGORY_DEFAULT);
                   // Keep the playlist so that the UI can find it.
                   Audioplayer_1588565080_4a80d5568d_PlaylistManager.currentPlaylist = expandedPlaylist;
                   message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                   broadcastManager.sendBroadcast(message);
                   if (saveAfterExpanding) {
                       savePlaylist(expandedPlaylist, saveFilename);
                   }
               } else {
                   // Reached when getResources returned null or build returned no playlist.
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, currentPlaylistId);
               }
           } else {
               // No playlist has been loaded; the null id means the error broadcast carries
               // neither a filename nor a playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, currentPlaylistId);
           }
       } else if (ACTION_SAVE.equals(action)) {
           // savePlaylist sets SAVING again; it saves whatever currentPlaylist holds at this
           // moment.
           setStatus(PlaylistStatus.SAVING);
           String filename = intent.getStringExtra(EXTRA_FILENAME);
           savePlaylist(currentPlaylist, filename);
       } else if (ACTION_CANCEL.equals(action)) {
           // Cancelling is handled in onStartCommand.
       }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
