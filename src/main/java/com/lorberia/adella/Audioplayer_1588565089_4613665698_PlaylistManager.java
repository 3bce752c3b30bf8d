/*
 * Runs playlist loading, expansion from resource arrays, and saving as queued IntentService work,
 * one intent at a time on a worker thread. onHandleIntent dispatches on the action suffix LOAD,
 * EXPAND or SAVE. CANCEL is caught earlier in onStartCommand on the main thread, so it can flag
 * work that is already running. Each step records a PlaylistStatus in the status field and in
 * private shared preferences, which the static is... queries read, and reports its outcome through
 * local broadcasts. The last loaded or expanded playlist is kept in a static field shared by every
 * instance in the process.
 */
package com.lorberia.adella;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588565089_4613665698_PlaylistManager extends IntentService {
    /**
     * Process-wide. It is replaced on a successful LOAD or EXPAND, and it is read by SAVE and by
     * EXPAND as its base.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between threads: onStartCommand writes cancel state on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by a CANCEL intent and never cleared in this class, so on this instance every later LOAD
     * and EXPAND takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status. sendErrorBroadcast reads it, so setStatus must run before any
     * error broadcast.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Created in onCreate; every broadcast this service sends goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588565089_4613665698_PlaylistManager() {
        // The name labels the IntentService worker thread. UNKNOWN is held only in memory until
        // the first setStatus writes it to preferences.
        super("Audioplayer_1588565089_4613665698_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
        // this intent accepts a file of any age.
        Intent intent = new Intent(Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588565089_4613665698_PlaylistManager.class);
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the load succeeded and passed the age check; otherwise
     * it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING. A load that is
     * cancelled but not failed leaves status at LOADING, and onHandleIntent turns that into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in a field rather than a local so that a CANCEL handled on the main
        // thread can flag it while it loads.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Taken before load, so the age is measured from when loading began. A timestamp
                // in the future gives a negative age and counts as stale.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms before now has an age of 90,000,000, which exceeds the limit and is
                    // rejected as STALE.
                    long age = now - this.playlistFile.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistFile.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist statically
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name starts with this string; the extra keys use a different,
        // shorter prefix.
        return "com.lorberia.adella.Audioplayer_1588565089_4613665698.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        Audioplayer_1588565089_4613665698_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
        // broadcast carrying whatever name was given.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                // Success returns early and skips the error path. An IOException is only logged,
                // and control then falls through to ERROR_SAVING below.
                this.playlistFile.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendPlaylistSavedBroadcast(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(fileName, null);
    }

    /**
     * Updates the in-memory status and persists it, so the static queries see the change from
     * other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.storeStatus("STATUS", this.status);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorberia.adella.Audioplayer_1588565089_4613665698.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // readStatus reads the same preferences file and STATUS key.
        SharedPreferences preferences = this.getSharedPreferences("com.lorberia.adella.Audioplayer_1588565089_4613665698.PlaylistManager", 
               MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key,status.name());
                // commit writes synchronously, so the status is stored before the worker carries
                // on.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so the caller must set the failing status
     * first. The file name and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorberia.adella.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1588565089_4613665698_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return Audioplayer_1588565089_4613665698_PlaylistManager.currentPlaylist;
    }

    /**
     * These queries read the persisted status rather than the instance field, so any component
     * holding a Context can ask without reaching the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audioplayer_1588565089_4613665698_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = Audioplayer_1588565089_4613665698_PlaylistManager.readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorberia.adella.Audioplayer_1588565089_4613665698.PlaylistManager", 
               MODE_PRIVATE);
        if (sharedPreferences != null && 
               sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every send in this class uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. A load that is running or pending is only flagged
        // through cancelState.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.isRunning() || this.playlistFile.isPending()) {
                this.playlistFile.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && 
               (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD validates the name and loads the file, then reports exactly one of a
            // CANCELLED_LOADING error, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ((Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 24 * 3600 * 1000 = 86,400,000 ms,
                // one day. The int product fits in an int and widens to long.
                long maxAge = intent.getLongExtra("com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is neither stored nor broadcast.
                    if (this.cancelled || this.playlistFile != null && this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistExpander != null && this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced only on success, so a failed load
                            // leaves the previous one in place for SAVE and EXPAND.
                            Audioplayer_1588565089_4613665698_PlaylistManager.setPlaylist(playlist);
                            loadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // The STATUS extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                // A null or empty file name never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }
            if ((Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND rebuilds the current playlist with tracks from four string-array
                // resources whose ids come from the extras.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist current = Audioplayer_1588565089_4613665698_PlaylistManager.getPlaylist();
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                    return;
                }
                // Captured up front so that error broadcasts can name the playlist even when
                // building fails.
                String playlistId = current.id;
                int filesResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.FILES_RES_ID", 
               0);
                int titlesResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.TITLES_RES_ID", 
               0);
                int descriptionsResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
               0);
                int trackTypesResId = intent.getIntExtra("com.lorberia.adella.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
               0);
                String filename = intent.getStringExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME");
                // A null file name passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorberia.adella.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
               false);
                Playlist playlist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendErrorBroadcast(null, current.id);
                    return;
                }
                else if (current != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder keeps the base playlist's id and title and copies its
                        // description, artwork, author and genre. The arrays passed to addTracks
                        // come from the resource ids, each of which is 0 when its extra is absent.
                        this.playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.description = current.description;
                            this.playlistExpander.artwork = current.artwork;
                            this.playlistExpander.author = current.author;
                            this.playlistExpander.genre = current.genre;
                            playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reaches the builder during the build is reported as
                // CANCELLED_EXPANDING, even if build returned a playlist.
                if (this.playlistExpander != null) {
                    if (this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                        return;
                    }
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before the static playlist is replaced
                    // and PLAYLIST_EXPANDED goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audioplayer_1588565089_4613665698_PlaylistManager.setPlaylist(playlist);
                        expandedIntent.putExtra("com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the broadcast and moves status from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) this.savePlaylist(playlist, filename);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, playlistId);
                return;
            }
            if ((Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist as last stored by LOAD, EXPAND or setPlaylist. If none
                // is stored, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audioplayer_1588565089_4613665698_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lorberia.adella.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL is handled in onStartCommand
            (Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a LOAD or
        // EXPAND that the worker thread is still running.
        if (intent != null && (Audioplayer_1588565089_4613665698_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                // loadPlaylist checks isCancelled after load, and onHandleIntent checks it after
                // the load.
                this.playlistFile.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, but onHandleIntent does
            // nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
