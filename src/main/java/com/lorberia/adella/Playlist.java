/*
 * Keeps a playlist with a fixed track list, plus two one-shot jobs that persist a playlist or
 * assemble one. PlaylistLoader writes a JSON object holding a timestamp and the playlist into an
 * app-private file, and parses that object back. PlaylistBuilder collects the descriptive fields
 * and one track per file; build then makes the Playlist. Both jobs report progress through the
 * shared Job stage: load, write and addTracks set it to running, and it becomes done when load or
 * write returns or when build is called. Each job can be cancelled through a volatile flag that is
 * checked between steps.
 */
package com.lorberia.adella;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, the descriptive fields the PlaylistManagers copy, and its tracks.
 */
class Playlist {
    /**
     * Only id, title and tracks are fixed at construction. The other fields are assigned
     * afterwards by fromJson and build.
     */
    final String id;
    final String title;
    String description;
    String author;
    String artwork;
    String genre;
    String album;
    String info;
    String link;
    String storageProvider;
    boolean autoRepeat;
    final List<AudioItem> tracks;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // The copy means later changes to the caller's list do not show here, and the wrapper
        // makes add or remove throw UnsupportedOperationException. The AudioItem objects
        // themselves are shared, not copied.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** Work that runs once and can be cancelled: not started, running, then done. */
    private abstract static class Job {
        /**
         * The field is volatile, so a stage set while work runs on one thread is seen by another
         * thread that polls isPending or isRunning. Only begin and end write it.
         */
        private volatile int stage;    // 0 pending, 1 running, 2 done

        final boolean isPending() {
            return stage == 0;
        }

        final boolean isRunning() {
            return stage == 1;
        }

        final void begin() {
            stage = 1;
        }

        final void end() {
            stage = 2;
        }
    }

    /**
     * Writes a playlist as JSON into the app's files directory, with the time it was written, and
     * reads one back. Setting cancelState to CANCELLED stops a load that has not finished; a write
     * always finishes.
     */
    static final class PlaylistLoader extends Job {
        enum StoreCancelState { NONE, CANCELLED }

        /**
         * Only load reads this flag, between reads of the file, so cancelling has no effect on
         * write.
         */
        volatile StoreCancelState cancelState = StoreCancelState.NONE;
        /** When the loaded file was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private boolean failed;

        PlaylistLoader() {
        }

        /**
         * A loader built this way holds the playlist that write serialises.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelState == StoreCancelState.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException and a file that is not a
         * playlist fails with an IOException.
         */
        void load(Context context, String filename) throws IOException {
            // begin runs before the try, so the finally's end runs whether the load finishes, is
            // cancelled, or throws, including FileNotFoundException from openFileInput.
            begin();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop stops at end of stream or once cancelled. The check follows each read,
                // so a cancel loses at most the chunk just read.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without error and leaves playlist, timestamp and failed
                // unchanged. Callers tell a cancel apart from a failure through isCancelled.
                if (isCancelled()) return;
                // Decoding happens only after every byte is in, so a multi-byte UTF-8 character
                // split across two 8192-byte reads stays whole.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                end();
            }
        }

        /** The playlist that was loaded, or the one given to write. */
        Playlist read(Context context) {
            // Returns whatever the field holds: null when a loader made without a playlist was
            // cancelled or failed before fromJson returned.
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            begin();
            try {
                JSONObject json = new JSONObject();
                // This write time is what a later load returns in timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // As in load, only JSON errors mark the job failed. An IOException while opening
                // or writing the file leaves failed false.
                failed = true;
                throw new IOException(e);
            } finally {
                end();
            }
        }

        /**
         * org.json's put with a null value removes the key, so null fields are simply absent from
         * the file. fromJson's optString with a null fallback reads them back as null. Tracks are
         * stored in list order.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("path", item.path).put("trackType", item.trackType).put("image", item.image));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("artwork", playlist.artwork).put("genre", playlist.genre)
                    .put("album", playlist.album).put("info", playlist.info).put("link", playlist.link)
                    .put("storageProvider", playlist.storageProvider)
                    .put("autoRepeat", playlist.autoRepeat).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A missing title or description reads back as "", and a missing trackType as
                // TYPE_LOCAL. A missing path throws.
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                        track.getString("path"), track.optString("trackType", AudioItem.TYPE_LOCAL));
                item.image = track.optString("image", null);
                items.add(item);
            }
            // A missing title gives "". id is required.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title"), items);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.genre = json.optString("genre", null);
            playlist.album = json.optString("album", null);
            playlist.info = json.optString("info", null);
            playlist.link = json.optString("link", null);
            playlist.storageProvider = json.optString("storageProvider", null);
            // A missing autoRepeat reads as false.
            playlist.autoRepeat = json.optBoolean("autoRepeat");
            return playlist;
        }
    }

    /** Builds a playlist from its id and title, the copied fields and one track per entry. */
    static final class PlaylistBuilder extends Job {
        final String id;
        String title;
        String description;
        String author;
        String artwork;
        String genre;
        String album;
        String info;
        String link;
        String storageProvider;
        boolean autoRepeat;
        /**
         * The Playlist constructor copies this list, so tracks added after build do not change a
         * playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per file; a missing title, description or type is left empty. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call appends to the tracks already added, so several calls accumulate.
            begin();
            // The cancel check runs before each file. Tracks added before a cancel stay in the
            // list, but build then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            // With three files and one title, track 0 gets titles[0] and tracks 1 and 2 get "". A
            // null array gives "" for every track.
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            // end runs before the cancel check, so the job is done even when build returns null.
            end();
            if (cancelled) return null;
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.album = album;
            playlist.info = info;
            playlist.link = link;
            playlist.storageProvider = storageProvider;
            playlist.autoRepeat = autoRepeat;
            return playlist;
        }

        void cancel() {
            // Only this flag changes. The stage is left as it is, and a later build returns null.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
