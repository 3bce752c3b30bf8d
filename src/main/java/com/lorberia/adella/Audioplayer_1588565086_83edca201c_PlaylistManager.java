/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Callers build intents from the ACTION_* and EXTRA_* keys
 * (createLoadIntent for loads), and onHandleIntent dispatches on the action. It hands disk work to
 * loadPlaylist and savePlaylist and builds expanded playlists from string-array resources. Every
 * state change goes through setStatus, which also writes the status name to shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it without a service instance.
 * The static current playlist is shared state: loads and expansions replace it, and EXPAND and
 * SAVE act on whatever it holds.
 */
package com.lorberia.adella;

import static com.lorberia.adella.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588565086_83edca201c_PlaylistManager extends IntentService {

	/**
	 * Also names the shared-preferences file that getStatus and saveStatus both use for the
	 * persisted status.
	 */
	final static private String ACTION_PREFIX = "com.lorberia.adella.Audioplayer_1588565086_83edca201c.PlaylistManager";
	final static private String EXTRA_PREFIX = "com.lorberia.adella.PlaylistManager";
	final static public String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	static public final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	static public final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	static public final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Allowed data age for LOAD: zero or less turns off the age check, and one day is used when
     * the extra is absent.
     */
    static final public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; 
    final static private long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L; 
    final static private String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    final static public String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    final static public String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    final static public String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    final static public String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    final static public String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    
	/**
	 * Ends with a dot and matches the start of every ACTION_* and BROADCAST_* string defined here.
	 */
	static public String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
	
	/**
	 * The max age of 0 makes loadPlaylist skip the age check, so stored data is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent ( Context ctx, String filename ) {
	    Intent i = new Intent ( ACTION_LOAD, null, ctx, Audioplayer_1588565086_83edca201c_PlaylistManager.class );
	    i.putExtra( Audioplayer_1588565086_83edca201c_PlaylistManager.EXTRA_FILENAME, filename );
	    i.putExtra( Audioplayer_1588565086_83edca201c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
	    return i;
	}

    /**
     * Reads the persisted status rather than the instance field, so it works from static context;
     * EXPANDING counts as both loading and saving.
     */
    static boolean isLoading ( ContextWrapper cw ) {
	    PlaylistStatus status = getStatus(cw);
	    return status == LOADING ||  status == EXPANDING;
	}

    static boolean isSaving ( ContextWrapper cw ) {
	    PlaylistStatus status = getStatus(cw);
	    return status == SAVING ||  status == EXPANDING;
	}

    static boolean isExpanding ( ContextWrapper cw ) {
	    return getStatus(cw) == EXPANDING;
	}

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so a cancel during a
     * save reaches the writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once a CANCEL request sets this, later LOAD and EXPAND requests handled by the same instance
     * take their cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; loads and expansions replace it, and EXPAND and
     * SAVE read it.
     */
    static private Playlist _currentPlaylist; 

	/**
	 * Falls back to UNKNOWN when there is no STATUS entry; a stored value must be an exact
	 * PlaylistStatus name for valueOf.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;
	    SharedPreferences preferences = cw.getSharedPreferences( ACTION_PREFIX, Context.MODE_PRIVATE);
	    if( preferences != null ) {
	        if( preferences.contains( "STATUS" ) ) {
	            String name = preferences.getString( "STATUS", UNKNOWN.name() );
	            status = PlaylistStatus.valueOf( name); 
	        }
	    }
		return status;
	}

    
	static Playlist getCurrentPlaylist() {
	    return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist _currentPlaylist) {
	    Audioplayer_1588565086_83edca201c_PlaylistManager._currentPlaylist = _currentPlaylist;
	}

	/**
	 * The field is updated here and read by broadcastError and broadcastPlaylistNotLoaded, so each
	 * branch calls setStatus before it broadcasts.
	 */
	private void setStatus ( PlaylistStatus newStatus ) {
		status = newStatus;
	    saveStatus("STATUS", newStatus);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void saveStatus( final String key, final PlaylistStatus _status) {
        SharedPreferences preferences = getSharedPreferences( ACTION_PREFIX, Context.MODE_PRIVATE);
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString( key, _status.name() );
                editor.commit();
            }
        }
    }

    /**
     * The system starts services through a public no-argument constructor; the string passed up
     * names the worker thread.
     */
    public Audioplayer_1588565086_83edca201c_PlaylistManager() {
		super( "Audioplayer_1588565086_83edca201c_PlaylistManager"  );
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per instance; every broadcast method uses it, so none may run before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance ( this );
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	        // find out whether this is a start or a cancel/stop request
	        if (intent != null && ACTION_CANCEL.equals (intent.getAction())) {
	            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
	            // worker, so flagging the live loader and expander here interrupts the current job
	            // instead of waiting in the queue.
	            cancelled = true;
	            if( loader != null ) {
	                loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
	            }
	            if( expander != null ) {
	                expander.cancel();
	            }
	            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
	            stopSelf();
	        }
	        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
	        return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
      // A running save is left alone so the file write can finish; a loader is cancelled only if
      // it is still pending or running.
      if ( status != SAVING && loader != null ) {
          if( loader.isPending() || loader.isRunning() ) {
              loader.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
          }
      }
      if ( expander != null ) {
  	    if( expander.isPending() || expander.isRunning() ) {
  	        expander.cancel();
  	    }
      }
		super.onDestroy();
	}

    /* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus( LOADING );
                final String filename = intent.getStringExtra ( EXTRA_FILENAME );
                // Example with the one-day default: data written 2 days ago gives dataAge
                // 172800000 > 86400000, so loadPlaylist returns null with STALE and the NOT_LOADED
                // broadcast carries that status.
                long maxAgeMillisecs = intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                // A null or empty name fails with ERROR_LOADING before any loader is made.
                if( filename == null || "".equals( filename ) ) {
                    setStatus( ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is still reported as CANCELLED_LOADING; a cancelled expander left
                    // from an earlier EXPAND also takes this branch.
                    if( cancelled || (loader != null && loader.isCancelled()) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus( CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( playlist != null ) {
                        broadcastPlaylistLoaded(filename, playlist );
                    }
                    else {
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING, and the broadcast carries
                        // whichever status loadPlaylist set.
                        broadcastPlaylistNotLoaded( filename );
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus( EXPANDING );
                final Playlist currentPlaylist = getCurrentPlaylist();
                // EXPAND needs a current playlist set by an earlier load or by setCurrentPlaylist.
                if( currentPlaylist == null ) {
                    setStatus( ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                else {
                    String playlistId = currentPlaylist.id;
            	    // All four ids must be supplied; a missing one defaults to 0, which is not a
            	    // valid resource id for getStringArray.
            	    final int filesResId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 ) ;
            	    final int titlesResId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 ) ;
            	    final int descriptionsResId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
            	    final int typesResId = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
                    final String filename = intent.getStringExtra ( EXTRA_FILENAME );
                    // Saving needs the flag and a name that is not empty; a null name passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist playlist = null;
                    // Checked once before building; a cancel that arrives during the build is
                    // picked up through expander.isCancelled below.
                    if( cancelled ) {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError (null, currentPlaylist.id );
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if( res != null ) {
                    	    // Stored in the field before building so onStartCommand and onDestroy
                    	    // can cancel it mid-build.
                    	    expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
                            if( expander != null ) {
                        	    String[] filesArray = res.getStringArray(filesResId);
                        	    String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] typesArray = res.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = expander;
                        	    // Title, storage provider, description and repeat flag carry over
                        	    // from the source playlist; only the tracks come from the resource
                        	    // arrays.
                        	    builder.title = currentPlaylist.title;
                        	    builder.storageProvider = currentPlaylist.storageProvider;
                        	    builder.description = currentPlaylist.description;
                                builder.autoRepeat = currentPlaylist.autoRepeat;
                                playlist = builder.addTracks(filesArray, titlesArray, 
                                        		descriptionsArray, typesArray).build();
                            }
                        }
                    }
                    // A cancelled build takes precedence over any playlist it returned.
                    if( expander != null && expander.isCancelled() ) {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError (null, playlistId );
                    }
                    else if( playlist != null ) {
                    	setStatus( EXPANDED );
                        // AudioService hears first; broadcastPlayListExpanded then makes the
                        // result the current playlist.
                        AudioService.onPlaylistExpanded ( playlist );
                        broadcastPlayListExpanded( playlist );
                        if( saveAfterExpanding ) {
                            // Runs in the same worker call, so after EXPANDED the status moves to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                    	setStatus( ERROR_EXPANDING );
                        broadcastError (null, playlistId );
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus( SAVING );
                String filename = intent.getStringExtra ( EXTRA_FILENAME ) ;
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist( _currentPlaylist, filename );
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
	}

	/**
	 * Returns a playlist only when the loader succeeds and its data is young enough. Failures
	 * return null with ERROR_LOADING, STALE or NOT_FOUND; a plain cancel returns null and leaves
	 * LOADING, which the caller turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist ( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
		    try {
			    // now is taken before load, so time spent loading is not counted in the data age.
			    long now = System.currentTimeMillis();
	            this.loader.load( this, filename );
	            if ( this.loader.isCancelled() || this.loader.hasFailed() ) {
	                playlist = null;
	                if ( this.loader.hasFailed() ) setStatus( ERROR_LOADING );
	            }
	            else {
	                long dataAge = now - loader.timestamp;
	                // A negative age (a timestamp later than now) also counts as stale. With the
	                // 86400000 limit, data one hour old gives 3600000, which passes, and the file
	                // is read.
	                if( maxAgeMillisecs > 0  && ( dataAge < 0 || dataAge > maxAgeMillisecs ) ) {
	            	    playlist = null;
	            	    setStatus( STALE );
	                }
	                else {
			            // read runs only after the age check, so stale data is never read.
			            playlist = loader.read(this);
	                    setStatus( FRESH );
                        AudioService.onPlaylistLoaded ( playlist );
	                }
	            }
  	        }
		    catch( FileNotFoundException e) {
			    setStatus( NOT_FOUND );
			    playlist = null;
			}
		    catch (IOException e) {
			    e.printStackTrace();
			    setStatus( ERROR_LOADING );
			    playlist = null;
			}
	    }
	    return playlist;
	}

	private void savePlaylist ( Playlist playlist, String filename ){
	    // Rejects a null playlist or a null or empty name before any file is touched.
	    if ( playlist == null || filename == null || "".equals( filename ) ) {
	        setStatus( ERROR_SAVING );
		    broadcastError (filename, null );
	    }
	    else {
		    setStatus( SAVING );
            // Replaces the load's loader in the field, so later cancel and onDestroy checks see
            // this writer.
            this.loader = new Playlist.PlaylistLoader( playlist );
            if ( this.loader != null ) {
	            try {
				    this.loader.write( this, filename );
				    setStatus( SAVED );
				    broadcastPlaylistSaved(filename);
			    } catch (IOException e) {
				    e.printStackTrace();
				    setStatus( ERROR_SAVING );
				    broadcastError( filename, null );
			    }
		    }
        }
	}

	private void broadcastPlaylistSaved(String filename) {
	    Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    messageIntent.putExtra(EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( messageIntent );
	}

	private void broadcastPlayListExpanded( Playlist playlist ) {
	    Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sets the shared current playlist as a side effect, so receivers that call
		// getCurrentPlaylist get the expanded one.
		_currentPlaylist = playlist;
	    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( messageIntent );
	}

	private void broadcastError(String filename, String playlistId) {
	    Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    messageIntent.putExtra( EXTRA_STATUS, status.name() );
	    // The file name and the playlist id are added only when non-null, so receivers must allow
	    // either one to be missing.
	    if( filename != null )
	        messageIntent.putExtra( EXTRA_FILENAME, filename );
	    if( playlistId  != null )
	        messageIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( messageIntent );
	}

	private boolean broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        boolean success = false;
        if( playlist != null ) {
            if( playlist != null ) {
	            Intent messageIntent = new Intent();
	            success = true;
	            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Also makes the loaded playlist current, and an EXPAND request builds from that
	            // one.
	            _currentPlaylist = playlist;
	            messageIntent.putExtra( EXTRA_FILENAME, filename );
	            messageIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	            broadcastManager.sendBroadcast( messageIntent );
	        }
	    }
		return success;
	}

	private boolean broadcastPlaylistNotLoaded( final String filename ) {
        boolean success = false;
	    Intent messageIntent = new Intent();
	    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the status loadPlaylist left, so receivers can tell NOT_FOUND, STALE and
	    // ERROR_LOADING apart.
	    messageIntent.putExtra( Audioplayer_1588565086_83edca201c_PlaylistManager.EXTRA_STATUS, status.name() );
	    messageIntent.putExtra( Audioplayer_1588565086_83edca201c_PlaylistManager.EXTRA_FILENAME, filename );
	    broadcastManager.sendBroadcast( messageIntent );
		return success;
	}

}
