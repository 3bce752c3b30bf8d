/*
 * Runs each of the eight PlaylistManager service classes through the same scenarios: expanding a
 * playlist from resource arrays, saving it, loading it back, load failures, cancelling a load, and
 * the status flags stored along the way. Manager pairs each class with method references to its
 * own static accessors, so one loop body covers every class whatever its accessors are called.
 * start builds the service and registers a local receiver that appends every broadcast to
 * received, and handle calls onHandleIntent by reflection and then drains the main looper so those
 * broadcasts arrive before assertions read them. start must run before intent, handle or
 * broadcast, because they read manager and service.
 */
package com.lorberia.adella;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The eight PlaylistManager services, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one shared prefix for every manager, while action and broadcast names
     * use the per-class prefix().
     */
    private static final String EXTRA = "com.lorberia.adella.PlaylistManager.extra.";

    /** One manager class with its own names for the static calls. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * statusChecksFollowStoredStatus appends one 0 or 1 per entry in this order, so its
         * expected strings carry three flags each.
         */
        final List<Predicate<ContextWrapper>> checks;    // loading, saving, expanding

        @SafeVarargs
        Manager(Class<? extends IntentService> type, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                Predicate<ContextWrapper>... checks) {
            this.type = type;
            this.setCurrent = setCurrent;
            this.current = current;
            // List.of copies the varargs into an unmodifiable list and throws NullPointerException
            // if any check is null.
            this.checks = List.of(checks);
        }

        String prefix() {
            // Strips the suffix from the simple name, e.g.
            // Audioplayer_1588565074_d6c4987ee3_PlaylistManager gives
            // "com.lorberia.adella.Audioplayer_1588565074_d6c4987ee3.PlaylistManager."; the
            // trailing dot lets callers append "action.", "broadcast." or drop it to get the
            // preferences name.
            return "com.lorberia.adella." + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
        }
    }

    /**
     * The first and seventh entries pass isLoadingOrExpanding and isSavingOrExpanding as their
     * loading and saving checks, yet every entry is held to the same expected flag strings.
     */
    static final List<Manager> MANAGERS = List.of(
            new Manager(Audioplayer_1588565069_9e5b993303_PlaylistManager.class,
                    Audioplayer_1588565069_9e5b993303_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588565069_9e5b993303_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1588565069_9e5b993303_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1588565069_9e5b993303_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1588565069_9e5b993303_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565074_d6c4987ee3_PlaylistManager.class,
                    Audioplayer_1588565074_d6c4987ee3_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588565074_d6c4987ee3_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1588565074_d6c4987ee3_PlaylistManager::isLoading,
                    Audioplayer_1588565074_d6c4987ee3_PlaylistManager::isSaving,
                    Audioplayer_1588565074_d6c4987ee3_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565077_0875c874ea_PlaylistManager.class,
                    Audioplayer_1588565077_0875c874ea_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588565077_0875c874ea_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1588565077_0875c874ea_PlaylistManager::isLoading,
                    Audioplayer_1588565077_0875c874ea_PlaylistManager::isSaving,
                    Audioplayer_1588565077_0875c874ea_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565080_4a80d5568d_PlaylistManager.class,
                    Audioplayer_1588565080_4a80d5568d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588565080_4a80d5568d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1588565080_4a80d5568d_PlaylistManager::isLoading,
                    Audioplayer_1588565080_4a80d5568d_PlaylistManager::isSaving,
                    Audioplayer_1588565080_4a80d5568d_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565083_e17e4c031c_PlaylistManager.class,
                    Audioplayer_1588565083_e17e4c031c_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588565083_e17e4c031c_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1588565083_e17e4c031c_PlaylistManager::isLoading,
                    Audioplayer_1588565083_e17e4c031c_PlaylistManager::isSaving,
                    Audioplayer_1588565083_e17e4c031c_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565086_83edca201c_PlaylistManager.class,
                    Audioplayer_1588565086_83edca201c_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1588565086_83edca201c_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1588565086_83edca201c_PlaylistManager::isLoading,
                    Audioplayer_1588565086_83edca201c_PlaylistManager::isSaving,
                    Audioplayer_1588565086_83edca201c_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565089_4613665698_PlaylistManager.class,
                    Audioplayer_1588565089_4613665698_PlaylistManager::setPlaylist,
                    Audioplayer_1588565089_4613665698_PlaylistManager::getPlaylist,
                    Audioplayer_1588565089_4613665698_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1588565089_4613665698_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1588565089_4613665698_PlaylistManager::isExpanding),
            new Manager(Audioplayer_1588565091_4ff42acb47_PlaylistManager.class,
                    Audioplayer_1588565091_4ff42acb47_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1588565091_4ff42acb47_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1588565091_4ff42acb47_PlaylistManager::isLoading,
                    Audioplayer_1588565091_4ff42acb47_PlaylistManager::isSaving,
                    Audioplayer_1588565091_4ff42acb47_PlaylistManager::isExpanding));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; start clears it, so indexes count from the current manager's
     * first broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private Manager manager;
    private IntentService service;

    /** Creates the service and listens to its broadcasts. */
    private void start(Manager m) {
        manager = m;
        received.clear();
        // create() runs onCreate only; intents are later handed straight to onHandleIntent, so the
        // work runs on the test thread, not on the IntentService worker.
        service = Robolectric.buildService(m.type).create().get();
        IntentFilter filter = new IntentFilter();
        // The filter must list each broadcast name in full with this manager's prefix, or that
        // broadcast never reaches received.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        // A filter matches an intent only if it holds every category the intent carries, so this
        // also admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers from earlier start calls stay registered, but their filters name an earlier
        // manager's prefix and so never add this manager's broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // Builds e.g. "<prefix>action.LOAD" with the file name as an extra; a null file name is
        // passed through as is, which the CANCEL intent uses.
        return new Intent(manager.prefix() + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent as the service's worker thread does and returns the last broadcast it sent. */
    private Intent handle(Intent intent) throws Exception {
        // getDeclaredMethod looks only at the class itself, so each manager class must declare
        // onHandleIntent, not just inherit it.
        Method onHandleIntent = manager.type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers through the main looper, so without idling received would
        // still lack this intent's broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the intent produced no broadcast at all.
        return received.get(received.size() - 1);
    }

    private String broadcast(Intent intent) {
        // Cuts the prefix and "broadcast." off the action, e.g. "<prefix>broadcast.PLAYLIST_SAVED"
        // gives "PLAYLIST_SAVED"; the action must start with the current manager's prefix.
        return intent.getAction().substring(manager.prefix().length() + "broadcast.".length());
    }

    private Intent expand(String filename, boolean save) {
        String screen = "audioplayer_1588565069_9e5b993303_";
        // Every manager expands from the first screen's four resource arrays; SAVE_AFTER_EXPANDING
        // decides whether a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1588565069_9e5b993303_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1588565069_9e5b993303_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1588565069_9e5b993303_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1588565069_9e5b993303_track_types);
    }

    private static String[] titles(Playlist playlist) {
        // Titles in track order, so array comparisons also check ordering.
        return playlist.tracks.stream().map(item -> item.title).toArray(String[]::new);
    }

    private void setEmptyPlaylist() {
        // The id "board" is what later assertions expect back in the PLAYLIST_ID extra.
        manager.setCurrent.accept(new Playlist.PlaylistBuilder("board", "Board").build());
    }

    @Test
    public void expandSavesAndLaterLoadReadsTracksBack() throws Exception {
        // Expected titles come from the same array that expand() points the managers at.
        String[] expected = app.getResources().getStringArray(R.array.audioplayer_1588565069_9e5b993303_titles);
        for (Manager m : MANAGERS) {
            start(m);
            setEmptyPlaylist();
            // The return value is ignored because two broadcasts are checked by index, and only
            // the last is returned.
            handle(expand("board.json", true));
            assertEquals("EXPANDED then SAVED", "PLAYLIST_EXPANDED", broadcast(received.get(0)));
            assertEquals("board", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("PLAYLIST_SAVED", broadcast(received.get(1)));
            assertArrayEquals(expected, titles(m.current.get()));

            // Clears the current playlist so the later title check can only pass if LOAD reads
            // board.json back.
            m.setCurrent.accept(null);
            Intent loaded = handle(intent("LOAD", "board.json"));
            assertEquals(m.type.getSimpleName(), "PLAYLIST_LOADED", broadcast(loaded));
            assertEquals("board", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertArrayEquals(expected, titles(m.current.get()));
            // The load also hands its playlist to AudioService, which must then hold the three
            // expanded tracks.
            assertEquals(3, AudioService.playlist.tracks.size());
        }
    }

    @Test
    public void expandWithoutSaveWritesNoFile() throws Exception {
        for (Manager m : MANAGERS) {
            start(m);
            setEmptyPlaylist();
            assertEquals("PLAYLIST_EXPANDED", broadcast(handle(expand("unsaved.json", false))));
            // Exactly one broadcast: without SAVE_AFTER_EXPANDING no PLAYLIST_SAVED follows.
            assertEquals(1, received.size());
            assertEquals(3, m.current.get().tracks.size());
            // The manager and AudioService must share the same Playlist instance, not equal
            // copies.
            assertSame(m.current.get(), AudioService.playlist);
            // Playlist files are looked for under the application's files directory, where no step
            // ever writes this name.
            assertFalse(new File(app.getFilesDir(), "unsaved.json").exists());
        }
    }

    @Test
    public void loadFailuresReportTheirStatus() throws Exception {
        for (Manager m : MANAGERS) {
            start(m);
            setEmptyPlaylist();
            // Saving the empty playlist gives the stale-load check a real file to age.
            assertEquals("PLAYLIST_SAVED", broadcast(handle(intent("SAVE", "old.json"))));
            // Sleeping 5 ms guarantees the file is older than the 1 ms limit below, so the load
            // reports STALE rather than loading.
            Thread.sleep(5);
            // The limit is put as a long (1L); the STATUS extra then tells why nothing was loaded.
            Intent stale = handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("PLAYLIST_NOT_LOADED", broadcast(stale));
            assertEquals(m.type.getSimpleName(), "STALE", stale.getStringExtra(EXTRA + "STATUS"));

            assertEquals("NOT_FOUND", handle(intent("LOAD", "missing.json")).getStringExtra(EXTRA + "STATUS"));

            // Written with openFileOutput so it lands in the same files directory the manager
            // reads from.
            try (FileOutputStream out = app.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
                out.write("{not a playlist".getBytes());
            }
            assertEquals("ERROR_LOADING", handle(intent("LOAD", "corrupt.json")).getStringExtra(EXTRA + "STATUS"));

            // An empty file name produces an ERROR broadcast, unlike the missing or stale cases,
            // while still reporting ERROR_LOADING.
            Intent empty = handle(intent("LOAD", ""));
            assertEquals("ERROR", broadcast(empty));
            assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelDuringLoadEndsCancelled() throws Exception {
        for (Manager m : MANAGERS) {
            start(m);
            setEmptyPlaylist();
            // Saves first so the load has a file to read and reaches its LOADING state.
            handle(intent("SAVE", "board.json"));
            // The preferences name is the prefix without its trailing dot, e.g.
            // "com.lorberia.adella.Audioplayer_1588565069_9e5b993303.PlaylistManager".
            SharedPreferences prefs = app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), Context.MODE_PRIVATE);
            SharedPreferences.OnSharedPreferenceChangeListener cancelOnLoading = (p, key) -> {
                // Fires on any preference change; when a value becomes LOADING it sends CANCEL
                // through onStartCommand, mid-load on the same thread, since handle runs the load
                // synchronously.
                if ("LOADING".equals(p.getString(key, ""))) service.onStartCommand(intent("CANCEL", null), 0, 2);
            };
            prefs.registerOnSharedPreferenceChangeListener(cancelOnLoading);
            Intent cancelled = handle(intent("LOAD", "board.json"));
            // Unregistered before the next manager so the listener cannot cancel anything outside
            // this load.
            prefs.unregisterOnSharedPreferenceChangeListener(cancelOnLoading);
            assertEquals(m.type.getSimpleName(), "ERROR", broadcast(cancelled));
            assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void statusChecksFollowStoredStatus() throws Exception {
        for (Manager m : MANAGERS) {
            start(m);
            setEmptyPlaylist();
            List<String> seen = new ArrayList<>();
            SharedPreferences prefs = app.getSharedPreferences(m.prefix().substring(0, m.prefix().length() - 1), Context.MODE_PRIVATE);
            SharedPreferences.OnSharedPreferenceChangeListener record = (p, key) -> {
                // Each change records the new value followed by the three check results taken at
                // that moment, e.g. "SAVING 0 1 0".
                StringBuilder flags = new StringBuilder(p.getString(key, ""));
                // The application is passed as the ContextWrapper each check needs.
                for (Predicate<ContextWrapper> check : m.checks) flags.append(check.test(app) ? " 1" : " 0");
                seen.add(flags.toString());
            };
            prefs.registerOnSharedPreferenceChangeListener(record);
            handle(expand("board.json", true));
            handle(intent("LOAD", "board.json"));
            prefs.unregisterOnSharedPreferenceChangeListener(record);
            // The listener records every changed key, so this list requires exactly these six
            // changes: expanding and saving, then loading, ending in FRESH.
            assertEquals(m.type.getSimpleName(), List.of("EXPANDING 1 1 1", "EXPANDED 0 0 0", "SAVING 0 1 0",
                    "SAVED 0 0 0", "LOADING 1 0 0", "FRESH 0 0 0"), seen);
            // Confirms the expand-with-save step actually wrote board.json.
            assertTrue(new File(app.getFilesDir(), "board.json").exists());
        }
    }
}
