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

/**
 * A worker that manages loading, saving and expanding playlists. Whenever it finishes
 * one of these tasks, it broadcasts information about its status (success or failure)
 * to its listeners.
 *
 * This class is also responsible for keeping track of the current playlist, available via
 * the <code>getCurrentPlaylist</code> method.
 */
public class Audioplayer_1588565083_e17e4c031c_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, but extras use EXTRA_PREFIX, which has a
	 * different stem. Receivers must match each string exactly.
	 */
	private static final String PREFIX = "com.lorberia.adella.Audioplayer_1588565083_e17e4c031c.PlaylistManager.";
	/**
	 * SharedPreferences file that holds the last status. The static is* methods read it, so
	 * callers need only a Context, not a running service.
	 */
	private static final String PREFS_FILENAME = "com.lorberia.adella.Audioplayer_1588565083_e17e4c031c.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	// ACTIONS
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// EXTRAS
	private static final String EXTRA_PREFIX = "com.lorberia.adella.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// BROADCASTS
	protected static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Age (in milliseconds) after which playlist will be considered 'stale'
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so the current playlist outlives each service instance. IntentService instances are
	 * created and destroyed per batch of work.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructs an intent that can be used to launch a <code>PlaylistManager</code> call.
	 *
	 * @param context  Context with which to set up intent
	 * @param filename Name of file from which to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service explicitly, so only this class receives the action.
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1588565083_e17e4c031c_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
		// accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	public Audioplayer_1588565083_e17e4c031c_PlaylistManager() {
		super("Audioplayer_1588565083_e17e4c031c_PlaylistManager");
	}

	/**
	 * @param filename File from which to load the playlist
	 * @param maxAgeInMilliseconds Age (in milliseconds) after which the saved playlist is stale
	 * @return Loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				// now is taken before load() runs, so age is measured from when the request
				// started.
				this.loader.load(this, filename);

				// A cancel returns without a new status, so status stays LOADING until
				// onHandleIntent reports the cancel.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Check whether the saved playlist is older than allowed
				long age = now - this.loader.timestamp;
				// Example: with the default 86,400,000 ms (24 h), a playlist saved 25 h ago has
				// age 90,000,000 and is STALE. A negative age means the timestamp is later than
				// now, and that also counts as stale.
				if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent makes this the current
				// playlist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the specified playlist to storage
	 *
	 * @param playlist Playlist to save
	 * @param filename Name of file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING. The error
		// broadcast then carries no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the load loader in the field. onDestroy therefore sees the save loader, and it
		// leaves that loader alone while status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	/**
	 * Use this method to specify new status instead of setting 'status' directly
	 *
	 * @param status defines the new status of the playlist
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted, so readStatus in other components sees it.
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * Let any interested parties know that a playlist has been saved
	 *
	 * @param filename       Name of file to which playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store current status of playlist manager in shared preferences
	 *
	 * @param key   Key that PlaylistManager can use to retrieve its own PlaylistStatus
	 * @param value Value of the PlaylistStatus to store
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously. A readStatus made right after returns the new
				// value. This runs on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Let any interested parties know that a problem occurred
	 *
	 * @param filename Name of file used in operation that caused error
	 * @param playlistId Id of playlist used in operation that caused error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Says whether the loading service is currently expanding a playlist
	 *
	 * @param c Context
	 * @return True if service is currently expanding playlist
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reflects the last status written, which persists after the service has stopped.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns reference to the currently loaded playlist, or null if none has been loaded.
	 *
	 * @return Currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Says whether the loading service is currently expanding or retrieving a playlist
	 *
	 * @param c Context
	 * @return True if service is currently loading or expanding playlist
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Says whether the loading service is currently expanding or saving a playlist
	 *
	 * @param c Context
	 * @return True if service is currently saving or expanding playlist
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieve current status of playlist manager from shared preferences
	 *
	 * @param c Context
	 * @return PlaylistStatus indicating whether an operation is currently in progress
	 */
	private static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = c.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		// If no status was ever stored, the result is UNKNOWN.
		if (pref != null && pref.contains(PREFS_STATUS)) {
			String status = pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name. valueOf throws
			// IllegalArgumentException otherwise.
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	/**
	 * Returns this manager's prefix for intent actions so a calling class
	 * can append its own strings to the end and handle responses
	 *
	 * @return String consisting of this manager's prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Store the given playlist as current playlist
	 *
	 * @param currentPlaylist Playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1588565083_e17e4c031c_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered with it in the same process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never cancelled on destroy, only a load.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
		}

		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Provide callback for the service when invoked
	 *
	 * @param intent The intent that defines what action to perform and what information
	 *               it should use
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		} else {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Start by loading raw playlist from filename specified in intent
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 h; createLoadIntent always sends 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// cancelled is only ever set to true. After a cancel, every later load handled by
				// this instance reports CANCELLED_LOADING.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so listeners calling
					// getCurrentPlaylist see the new one.
					Audioplayer_1588565083_e17e4c031c_PlaylistManager.setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				} else { // No playlist could be loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason for the failure: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader was cancelled or failed.
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String currentPlaylistId = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;

					// Each id defaults to 0 when absent. Resources.getStringArray throws
					// NotFoundException for a missing id, so callers must supply all four.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra set to true and a non-empty filename.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources r = this.getResources();

						if (r != null) {
							this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null) {
								String[] files = r.getStringArray(fileResId);
								String[] titles = r.getStringArray(titleResId);
								String[] descriptions = r.getStringArray(descrResId);
								String[] trackTypes = r.getStringArray(trackTypeResId);

								this.builder.author = currentPlaylist.author;
								this.builder.artwork = currentPlaylist.artwork;
								this.builder.description = currentPlaylist.description;
								this.builder.link = currentPlaylist.link;

								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a built result. The return skips the
					// ERROR_EXPANDING fallthrough.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; the replacement of the
						// current one happens just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1588565083_e17e4c031c_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}

						// savePlaylist sets and broadcasts its own SAVED or ERROR_SAVING status
						// after EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					}
				}

				// If we get here, something went wrong
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Reached when there is no current playlist, getResources returned null, or build
				// produced null.
				broadcastError(null, currentPlaylistId);
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may replace this status at once with ERROR_SAVING if it gets bad
				// input.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int commandId) {
		// Handled here because onHandleIntent runs queued intents one at a time, and a cancel
		// there would wait behind the running task.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
			}

			if (this.builder != null) {
				this.builder.cancel();
			}

			// Stopping triggers onDestroy, which also cancels a pending builder.
			this.stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, commandId);
	}
}
