/*
 * Runs playlist work on an IntentService worker thread, and each outcome is announced by a
 * LocalBroadcastManager broadcast. LOAD reads a saved playlist and checks its age, EXPAND rebuilds
 * the loaded playlist with tracks from string-array resources, and SAVE writes the loaded playlist
 * to a file. Progress is kept in a volatile field and also persisted to private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks work from any ContextWrapper without a
 * service instance. The playlist lives in a static field, so EXPAND and SAVE act on whatever an
 * earlier LOAD or setLoadedPlaylist left there. CANCEL is handled in onStartCommand on the main
 * thread, and onHandleIntent checks the resulting flags after the work.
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

public class Audioplayer_1588565091_4ff42acb47_PlaylistManager extends IntentService {

    /**
     * Preference key and file name under which setStatus stores the status enum's name; getStatus
     * reads it back from the same file.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager";

    /**
     * Request actions: LOAD, EXPAND and SAVE are worked in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    static final String ACTION_LOAD = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "com.lorberia.adella.PlaylistManager.extra.FILENAME";
    static final String ACTION_SAVE = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager, so they reach only receivers
     * registered with that manager in this process.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.broadcast.ERROR";

    /**
     * EXPAND extras: each names a string-array resource, read with getIntExtra and defaulting to 0
     * when absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorberia.adella.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorberia.adella.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorberia.adella.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for LOAD; a value of 0 or below turns the age test in loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorberia.adella.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.lorberia.adella.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.lorberia.adella.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent carries no
     * max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible there.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader and builder of the current job, kept in fields so onStartCommand and onDestroy can
     * cancel them from the main thread; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives the service instance and stays reachable through
     * getLoadedPlaylist after the queue is done.
     */
    private static Playlist loadedPlaylist;

    /**
     * Passes a max age of 0L, so loadPlaylist skips its age test and accepts a saved playlist
     * however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String caminhoArquivo) {
        Intent resposta = new Intent(ACTION_LOAD, null, context,
                                     Audioplayer_1588565091_4ff42acb47_PlaylistManager.class);
        resposta.putExtra(EXTRA_FILENAME, caminhoArquivo);
        resposta.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return resposta;
    }

    /**
     * The prefix shared by every ACTION_ constant, requests and broadcasts alike; the EXTRA_ keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.lorberia.adella.Audioplayer_1588565091_4ff42acb47.PlaylistManager.";
    }

    public Audioplayer_1588565091_4ff42acb47_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(("Audioplayer_1588565091_4ff42acb47_PlaylistManager"));
    }

    static boolean isExpanding(ContextWrapper contextoInicial) {
        return (getStatus(contextoInicial) == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND can also write
     * the file.
     */
    static boolean isLoading(ContextWrapper contextoInicial) {
        PlaylistStatus st = getStatus(contextoInicial);
        return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextoInicial) {
        PlaylistStatus st = getStatus(contextoInicial);
        return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * reports the last status written; UNKNOWN when nothing was stored yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextoInicial) {
        PlaylistStatus resposta = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextoInicial.getSharedPreferences(PREFS_NAME,
                                                                       Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            resposta =
                    PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                                                           PlaylistStatus.UNKNOWN.name()));
        }
        return resposta;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /******* Lifecycle ********/

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast below finds
        // the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idSequencial) {
        // Runs on the main thread for each start request, before the intent is queued, so CANCEL
        // takes effect while an earlier intent is still being worked on; the CANCEL intent is
        // still passed to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader is cancelled through its state field, the builder through
                    // cancel().
                    playlistStore.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, idSequencial);
    }

    @Override
    public void onDestroy() {
        // A store working during SAVING is left to finish its write; a pending or running load and
        // the builder are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if ((playlistStore.isPending()) || (playlistStore.isRunning())) {
                    playlistStore.cancelState = Playlist.PlaylistLoader.StoreCancelState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /******* Broadcast operations ********/

    private void broadcastError(String caminhoArquivo, String idPlaylist) {
        // Every failure uses this one action; receivers tell cases apart by EXTRA_STATUS, which
        // holds the status set just before the call, and get the filename and playlist id only
        // when they are non-null.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (caminhoArquivo != null) {
            intent.putExtra(EXTRA_FILENAME, caminhoArquivo);
        }
        if (idPlaylist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, idPlaylist);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String caminhoArquivo) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, caminhoArquivo);
        broadcastManager.sendBroadcast(intent);
    }

    /******* State operations ********/

    private void setStatus(PlaylistStatus st) {
        // Field first, then storage; commit() writes synchronously on this worker thread, so the
        // static getters see the new value once setStatus returns.
        status = st;
        saveStatus(KEY_STATUS, st);
    }

    private void saveStatus(String chave, PlaylistStatus st) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(chave, st.name());
                editor.commit();
            }
        }
    }

    /******* Main operations ********/

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on its single worker thread, in
        // arrival order, so LOAD, EXPAND and SAVE never overlap here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String caminhoArquivo = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives the one-day default; createLoadIntent sends 0, which
                // disables the age test.
                long idadeMaxMilissegundos = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty path fails at once with ERROR_LOADING, without creating a
                // loader.
                if ((caminhoArquivo == null) || ("".equals(caminhoArquivo))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(caminhoArquivo, null);
                } else {
                    Playlist playlist = loadPlaylist(caminhoArquivo, idadeMaxMilissegundos);
                    // Cancellation is checked before the result, so a playlist loaded while a
                    // cancel arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                        ((playlistStore != null) && (playlistStore.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(caminhoArquivo, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resposta = new Intent();
                            resposta.setAction(ACTION_PLAYLIST_LOADED);
                            resposta.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // find the new playlist.
                            setLoadedPlaylist(playlist);
                            resposta.putExtra(EXTRA_FILENAME, caminhoArquivo);
                            resposta.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resposta);
                        }
                    } else {
                        // A null result with no cancel: EXTRA_STATUS carries what loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent resposta = new Intent();
                        resposta.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resposta.addCategory(Intent.CATEGORY_DEFAULT);
                        resposta.putExtra(EXTRA_STATUS, status.name());
                        resposta.putExtra(EXTRA_FILENAME, caminhoArquivo);
                        broadcastManager.sendBroadcast(resposta);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a playlist already held in loadedPlaylist; without one it ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistCarregada = getLoadedPlaylist();
                if (playlistCarregada == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String idPlaylist = playlistCarregada.id;
                    Playlist playlistExpandida = null;
                    int listaArquivosResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int listaTitulosResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int listaDescricoesResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int listaTiposTrilhasResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String caminhoArquivo = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only if the flag is set and the filename is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean salvarDepoisExpandir = !("".equals(caminhoArquivo)) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                          false);
                    // A cancel that arrived before building starts ends the intent here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCarregada.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before the arrays are read and
                            // added, so a cancel from the main thread can reach it during the
                            // build.
                            expander = new Playlist.PlaylistBuilder(playlistCarregada.id,
                                                                    playlistCarregada.title);
                            if (expander != null) {
                                String[] arquivosArray = resources.getStringArray(listaArquivosResId);
                                String[] titulosArray = resources.getStringArray(listaTitulosResId);
                                String[] descricoesArray = resources.getStringArray(
                                        listaDescricoesResId);
                                String[] tiposTrilhasArray = resources.getStringArray(
                                        listaTiposTrilhasResId);
                                // Id and title come through the constructor and these four fields
                                // from the loaded playlist; the tracks come only from the four
                                // resource arrays.
                                expander.description = playlistCarregada.description;
                                expander.album = playlistCarregada.album;
                                expander.author = playlistCarregada.author;
                                expander.artwork = playlistCarregada.artwork;
                                playlistExpandida = expander.addTracks(arquivosArray,
                                                                       titulosArray,
                                                                       descricoesArray,
                                                                       tiposTrilhasArray).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idPlaylist);
                    } else if (playlistExpandida != null) {
                        // When a save follows, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED lasts only until then.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistExpandida != null) {
                            // Receives the expanded playlist; loadedPlaylist is replaced only
                            // afterwards.
                            AudioService.onPlaylistExpanded(playlistExpandida);
                            Intent resposta = new Intent();
                            resposta.setAction(ACTION_PLAYLIST_EXPANDED);
                            resposta.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlistExpandida);
                            resposta.putExtra(EXTRA_PLAYLIST_ID, playlistExpandida.id);
                            broadcastManager.sendBroadcast(resposta);
                        }
                        if (salvarDepoisExpandir) {
                            // Saves the expanded playlist, which is now also loadedPlaylist.
                            savePlaylist(playlistExpandida, caminhoArquivo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idPlaylist);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistCarregada = getLoadedPlaylist();
                String caminhoArquivo = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistCarregada, caminhoArquivo);
            } else if (ACTION_CANCEL.equals(action)) {
                /* ja processado no onStartCommand */
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its age passes,
     * recording the outcome with setStatus. Example: with the one-day limit of 86,400,000 ms and a
     * timestamp 90,000,000 ms old, idade exceeds the limit, the status becomes STALE and null is
     * returned; a timestamp in the future gives a negative idade and is stale too.
     */
    private Playlist loadPlaylist(String caminhoArquivo,
                                  long idadeMaxMilissegundos) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            Playlist resposta = null;
            try {
                // Now is taken before loading, so the age is measured from the start of the load.
                long timeNow = System.currentTimeMillis();
                playlistStore.load(this, caminhoArquivo);
                // A cancel with no failure sets no status here; the cancel check in onHandleIntent
                // then records CANCELLED_LOADING.
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    resposta = null;
                    long idade = timeNow - playlistStore.timestamp;
                    if ((idadeMaxMilissegundos > 0) && ((idade < 0) ||
                                                        (idade > idadeMaxMilissegundos))) {
                        setStatus(PlaylistStatus.STALE);
                        resposta = null;
                    } else {
                        resposta = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(resposta);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return resposta;
        } else {
            return null;
        }
    }

    /**
     * Success returns right after the SAVED broadcast; a null playlist, a null or empty filename
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String caminhoArquivo) {
        if ((playlist != null) && (caminhoArquivo != null) && (!"".equals(caminhoArquivo))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load; onDestroy does not cancel it while the status is
            // SAVING.
            playlistStore = (new Playlist.PlaylistLoader(playlist));
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, caminhoArquivo);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(caminhoArquivo);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(caminhoArquivo, null);
    }
}
