/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. Intents handled in onHandleIntent move a status through values such as
 * LOADING, FRESH, EXPANDED or SAVED; setStatus stores each one in a field and in shared
 * preferences, so the static isLoading, isExpanding and isSaving helpers can read it without a
 * service instance. A successful load or expand replaces the static currentPlaylist, and a save
 * writes that playlist out. ACTION_CANCEL is acted on at once in onStartCommand on the main
 * thread; it sets a flag and cancels the active loader or expander, which the worker checks after
 * its work returns.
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

public class Audioplayer_1588565077_0875c874ea_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the worker replaces it only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	private static final String PREFS_NAME = "com.lorberia.adella.Audioplayer_1588565077_0875c874ea.PlaylistManager";

	private static final String PROP_ACTION_PREFIX = "com.lorberia.adella.Audioplayer_1588565077_0875c874ea.PlaylistManager.";

	private static final String BROADCAST_ACTION_PREFIX = PROP_ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = PROP_ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = PROP_ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = PROP_ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = PROP_ACTION_PREFIX + "action.CANCEL";

	private static final String PROP_EXTRA_FILENAME = "com.lorberia.adella.PlaylistManager.extra.FILENAME";

	private static final String PROP_EXTRA_PLAYLIST_ID = "com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private static final String PROP_EXTRA_STATUS = "com.lorberia.adella.PlaylistManager.extra.STATUS";

	/**
	 * Set by ACTION_CANCEL on the main thread and checked by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the reader during a load and the writer during a save, so a cancel or destroy acts on
	 * whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private static final String PROP_EXTRA_MAX_AGE_MILLISECS = "com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String PROP_EXTRA_FILES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.FILES_RES_ID";

	private static final String PROP_EXTRA_TITLES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.TITLES_RES_ID";

	private static final String PROP_EXTRA_DESCRIPTIONS_RES_ID = "com.lorberia.adella.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String PROP_EXTRA_TRACK_TYPES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PROP_EXTRA_SAVE_AFTER_EXPANDING = "com.lorberia.adella.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Audioplayer_1588565077_0875c874ea_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audioplayer_1588565077_0875c874ea_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PROP_ACTION_PREFIX;
	}

	/**
	 * An expand also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588565077_0875c874ea_PlaylistManager.class);
		intent.putExtra(PROP_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is read.
		intent.putExtra(PROP_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; only a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with earlier work.
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the single worker thread, one intent at a time, so load, expand and save never
		// overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PROP_EXTRA_FILENAME);
				final long maxAgeMillSecs = intent.getLongExtra(PROP_EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is made.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loaded = loadPlaylist(filename, maxAgeMillSecs);
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// discards its result even if the read succeeded.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loaded != null) {
					if (loaded != null) {

						final Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loaded;

						loadedBroadcastIntent.putExtra(PROP_EXTRA_FILENAME, filename);
						loadedBroadcastIntent.putExtra(PROP_EXTRA_PLAYLIST_ID, loaded.id);
						localBroadcastManager.sendBroadcast(loadedBroadcastIntent);
					}
				} else {

					final Intent notLoadedBroadcastIntent = new Intent();
					notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
					// receivers why nothing was loaded.
					notLoadedBroadcastIntent.putExtra(PROP_EXTRA_STATUS, status.name());
					notLoadedBroadcastIntent.putExtra(PROP_EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedBroadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist original = currentPlaylist;
				if (original != null) {
					final String playlistId = original.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(PROP_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PROP_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PROP_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PROP_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PROP_EXTRA_FILENAME);
					// A missing filename passes this test because only the empty string is
					// excluded; savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename)
							&& intent.getBooleanExtra(PROP_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that came before the expand started stops it before the builder is
					// made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						final Resources r = this.getResources();
						if (r != null) {
							// The builder keeps the original id and title and copies description,
							// genre, author and artwork, then adds the tracks from the four
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.genre = original.genre;
								expander.author = original.author;
								expander.artwork = original.artwork;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();

							}
						}
					}
					// A cancel during addTracks or build is reported even when a playlist was
					// produced, and that result is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, and runs before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {

							final Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expanded;

							expandedBroadcastIntent.putExtra(PROP_EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(expandedBroadcastIntent);
						}
						// Saving follows the broadcast, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PROP_EXTRA_FILENAME);
				// If nothing is loaded, savePlaylist gets null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the load finished uncancelled and the stored copy is fresh;
	 * in every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillSecs) {
		Playlist rval = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the load, so time spent loading does not make a
				// playlist stale.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A stored playlist older than the maximum age, or dated in the future, is stale.
					long age = start - loader.timestamp;
					// With the default one day, start 100,000,000 and a timestamp of 50,000,000
					// give age 50,000,000, within 86,400,000, so the playlist is read and marked
					// FRESH.
					if (maxAgeMillSecs <= 0 || (age >= 0 && age <= maxAgeMillSecs)) {
						rval = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rval);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rval;
	}

	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or a failed write all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the stored copy match.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent savedBroadcastIntent = new Intent();
		savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcastIntent.putExtra(PROP_EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedBroadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		// valueOf throws IllegalArgumentException if the stored text no longer names a
		// PlaylistStatus constant.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				rval = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return rval;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current status field, so setStatus must run before this is
	 * called.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(PROP_EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(PROP_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(PROP_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorBroadcastIntent);
	}

}
