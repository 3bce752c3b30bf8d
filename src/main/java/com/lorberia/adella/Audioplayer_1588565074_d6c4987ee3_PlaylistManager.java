/*
 * Handles playlist LOAD, EXPAND and SAVE requests on the IntentService's single worker thread and
 * reports each result through local broadcasts that carry the filename, the playlist id or a
 * status name. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can see progress from
 * another component. A loaded or expanded playlist is kept in a static field, and EXPAND and SAVE
 * work on that field, so a successful load or a setCurrentPlaylist call must come first.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread: it sets the cancel flag, marks
 * the loader and builder cancelled and stops the service, and the worker checks those marks after
 * loading and after expanding.
 */
package com.lorberia.adella;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests queue on one worker thread, so LOAD, EXPAND and SAVE never overlap within an instance;
 * only cancel and destroy reach the loader and builder from the main thread.
 */
public class Audioplayer_1588565074_d6c4987ee3_PlaylistManager extends IntentService {
	private static final String MY_ACTION_PREFIX = "com.lorberia.adella.Audioplayer_1588565074_d6c4987ee3.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lorberia.adella.PlaylistManager.";
	private static final String PREFS_NAME = "com.lorberia.adella.Audioplayer_1588565074_d6c4987ee3.PlaylistManager";

	static final String ACTION_LOAD = MY_ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = MY_ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = MY_ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = MY_ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = MY_ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String STATE_KEY_STATUS = "STATUS";

	/**
	 * The volatile fields are written by the worker and read from the main thread in
	 * onStartCommand and onDestroy; loader holds whichever reader or writer was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Never cleared once set, so any later LOAD or EXPAND handled by the same instance also ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is what EXPAND and SAVE work on; it is set
	 * only after a successful load or expand, or by callers.
	 */
	private static Playlist currentPlaylist;


	public static String getActionPrefix() {
		return MY_ACTION_PREFIX;
	}

	public Audioplayer_1588565074_d6c4987ee3_PlaylistManager() {
		super(Audioplayer_1588565074_d6c4987ee3_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * running on the worker; the cancel intent is still passed on to the queue, where
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// handle load intent, failing if unable to load playlist file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING; an empty name still
				// goes into the error broadcast, a null one does not.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// check to see if triggered cancellation of this
				if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast so receivers that call
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(playlist);
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcaster.sendBroadcast(intentBroadcast);
					}
				}else {
					// The status extra gives the reason set in loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentBroadcast);
				}
				

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// need a playlist to expand!
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {

					// fetch data to do expansion
					Playlist expandedPlaylist = null;
					final String id = playlist.id;
					// All four array ids are required: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty name; a null name passes
					// this test and then fails in savePlaylist with ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// build playlist from metadata plus sources
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.author = playlist.author;
								builder.artwork = playlist.artwork;
								builder.album = playlist.album;
								builder.genre = playlist.genre;
								expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// cancelled?
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					// broadcast expanded playlist
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the expansion before the playlist becomes current
						// and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intentBroadcast);
						}

						// save playlist?
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						} else {
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; no current playlist, or no filename, gives
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, since it then holds the writer
		// created by savePlaylist.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. All but the first set a
	 * status here; a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist playlist = null;

		try {
			// Taken before load so the time spent loading does not count toward the playlist's
			// age.
			final long currentMillisecs = System.currentTimeMillis();
			loader.load(Audioplayer_1588565074_d6c4987ee3_PlaylistManager.this, filename);
			
			if (loader.isCancelled() || loader.hasFailed() ) {
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example with the one-day limit of 86,400,000 ms: a playlist stamped 90,000,000 ms
			// ago is STALE, and a timestamp in the future gives a negative age that is STALE too.
			long playlistAge = currentMillisecs - loader.timestamp;
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Loaded ok
				playlist = loader.read(Audioplayer_1588565074_d6c4987ee3_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy acts on this writer rather
			// than on the last reader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(Audioplayer_1588565074_d6c4987ee3_PlaylistManager.this, filename);
					
					// Reached only if write returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588565074_d6c4987ee3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 disables the staleness check, so any stored timestamp is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentBroadcast);
	}

	/**
	 * Reports the status field as it is at the call, so callers set the status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads shared preferences, so it works from any context; EXPANDING counts as loading here,
	 * and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATE_KEY_STATUS, this.status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and a later readStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for a stored
	 * string that names no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATE_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
