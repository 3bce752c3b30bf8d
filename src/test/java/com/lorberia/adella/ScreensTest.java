/*
 * Opens each of the eight AudioplayerActivity screens with Robolectric and checks first start,
 * second start, tapping local, cached and remote-playlist tracks, and long-press track info. A
 * TestHost instance is set up before each test with AudioCacheService as bindable and closed
 * afterwards, and every step that waits on background work calls host.runUntil with a condition
 * before asserting. open destroys the previous screen before building the next and waits for the
 * track grid to show cells; cell then reads those cells by adapter position. givePlaylist writes a
 * playlist file for a screen before it is opened so the screen shows chosen tracks.
 */
package com.lorberia.adella;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The eight screens, started as a launcher starts them, with their services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Order matters: firstStartExpandsAndSecondStartLoads pairs this list by index with its titles
     * array, and the tap test uses index 7.
     */
    static final List<Class<? extends AudioplayerActivity>> SCREENS = List.of(
            Audioplayer_1588565069_9e5b993303.class, Audioplayer_1588565074_d6c4987ee3.class,
            Audioplayer_1588565077_0875c874ea.class, Audioplayer_1588565080_4a80d5568d.class,
            Audioplayer_1588565083_e17e4c031c.class, Audioplayer_1588565086_83edca201c.class,
            Audioplayer_1588565089_4613665698.class, Audioplayer_1588565091_4ff42acb47.class);

    private final TestHost host = new TestHost();
    private ActivityController<? extends AudioplayerActivity> controller;

    @Before
    public void setUp() {
        // Every data source given to MediaPlayer reports a 1000 ms duration and no preparation
        // delay, so playback can reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private AudioplayerActivity open(Class<? extends AudioplayerActivity> screen) throws Exception {
        // Only one screen is live at a time; the previous one is paused, stopped and destroyed
        // first.
        if (controller != null) controller.pause().stop().destroy();
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(screen).setup();
        RecyclerView grid = controller.get().findViewById(R.id.track_grid);
        // Waits until the grid has at least one child, meaning the screen's playlist reached the
        // adapter.
        host.runUntil(() -> grid.getChildCount() > 0);
        return controller.get();
    }

    private static TextView cell(AudioplayerActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // findViewHolderForAdapterPosition returns null for a position not laid out, so callers
        // may only ask for cells currently on screen.
        return (TextView) grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(Class<?> screen) {
        // Reads the STATUS key from the preferences named after the screen's PlaylistManager
        // prefix, returning "" when unset.
        return host.app.getSharedPreferences("com.lorberia.adella." + screen.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "");
    }

    /** The screen's playlist file holds these tracks, as if saved before. */
    private void givePlaylist(Class<?> screen, AudioItem... tracks) throws Exception {
        // The playlist id is the screen's simple name and the file is "<simple name>.playlist",
        // e.g. "Audioplayer_1588565091_4ff42acb47.playlist".
        new Playlist.PlaylistLoader(new Playlist(screen.getSimpleName(), "Mine", List.of(tracks)))
                .write(host.app, screen.getSimpleName() + ".playlist");
    }

    private SoundboardService playing() throws Exception {
        // Waits until a SoundboardService is running and has reached Playing, then returns it.
        host.runUntil(() -> host.running(SoundboardService.class) != null
                && host.running(SoundboardService.class).playbackState == PlaybackState.Playing);
        return host.running(SoundboardService.class);
    }

    @Test
    public void firstStartExpandsAndSecondStartLoads() throws Exception {
        // Parallel to SCREENS: titles[i] is the resource array for SCREENS.get(i).
        int[] titles = {R.array.audioplayer_1588565069_9e5b993303_titles, R.array.audioplayer_1588565074_d6c4987ee3_titles,
                R.array.audioplayer_1588565077_0875c874ea_titles, R.array.audioplayer_1588565080_4a80d5568d_titles,
                R.array.audioplayer_1588565083_e17e4c031c_titles, R.array.audioplayer_1588565086_83edca201c_titles,
                R.array.audioplayer_1588565089_4613665698_titles, R.array.audioplayer_1588565091_4ff42acb47_titles};
        for (int i = 0; i < SCREENS.size(); i++) {
            Class<? extends AudioplayerActivity> screen = SCREENS.get(i);
            String[] expected = host.app.getResources().getStringArray(titles[i]);
            // The first open of each screen must end at SAVED, after expanding its resources and
            // saving; the second finds that file and must end at FRESH.
            for (String run : new String[] {"SAVED", "FRESH"}) {
                AudioplayerActivity activity = open(screen);
                host.runUntil(() -> status(screen).equals(run));
                String[] shown = new String[expected.length];
                // Reads only the first expected.length cells, which must all be laid out.
                for (int k = 0; k < shown.length; k++) shown[k] = cell(activity, k).getText().toString();
                assertArrayEquals(screen.getSimpleName() + " " + run, expected, shown);
            }
        }
    }

    @Test
    public void tapPlaysLocalTrackAndRemoteTrackFromTheCache() throws Exception {
        // Serves four bytes as a WAV file so the remote track has something to cache.
        String url = host.serve("/remote.wav", "audio/wav", new byte[] {1, 2, 3, 4}, false);
        givePlaylist(SCREENS.get(7), new AudioItem("Local", "", "sounds/tone_g.wav", AudioItem.TYPE_LOCAL),
                new AudioItem("Remote", "", url, AudioItem.TYPE_REMOTE_AUDIO));
        AudioplayerActivity activity = open(SCREENS.get(7));
        cell(activity, 0).performClick();
        assertEquals("sounds/tone_g.wav", playing().source);

        cell(activity, 1).performClick();
        // Waits for the player to move off the local track before waiting for Playing, so
        // playing() cannot return on the first track.
        host.runUntil(() -> !"sounds/tone_g.wav".equals(host.running(SoundboardService.class).source));
        SoundboardService player = playing();
        assertTrue(AudioCacheService.getCacheMap(activity.cacheFile()).isCached(url));
        // The remote track must play from its cached local path, not the URL.
        assertEquals(activity.audioCache.getItemPath(url), player.source);
        assertTrue(new java.io.File(player.source).exists());
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        // Every file-descriptor source maps to the key "asset", so the metadata added below is
        // what the retriever returns for the local track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Alb");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Gen");
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            givePlaylist(screen, new AudioItem("Local", "", "sounds/tone_c.wav", AudioItem.TYPE_LOCAL),
                    new AudioItem("Remote", "", "http://localhost/none.wav", AudioItem.TYPE_REMOTE_AUDIO));
            AudioplayerActivity activity = open(screen);
            cell(activity, 0).performLongClick();
            host.runUntil(() -> activity.showingTrackInfo);
            String text = activity.trackInfoText.getText().toString();
            // The title shown must be the playlist's "Local" rather than the tag, and either the
            // genre or the title-tag line must appear.
            assertTrue(screen.getSimpleName() + ": " + text, text.contains("Title: Local") && text.contains("Artist: Ann")
                    && text.contains("Album: Alb") && (text.contains("Genre: Gen") || text.contains("Title tag: Tag")));

            cell(activity, 1).performLongClick();
            host.runUntil(() -> activity.showingTrackInfo && activity.trackInfoText.getText().toString().contains("Remote"));
            // The remote track's info must carry no Artist line, i.e. no tag metadata is read for
            // it.
            assertFalse(activity.trackInfoText.getText().toString().contains("Artist"));
        }
    }

    @Test
    public void failedTrackInfoReadShowsToast() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "broken");
        // Any file-descriptor source becomes "broken", whose metadata read throws, so the long
        // press must end in the toast instead of the info view.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken"), new IllegalArgumentException());
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            // Resetting clears the previous screen's toast so the wait below cannot pass early.
            ShadowToast.reset();
            cell(open(screen), 0).performLongClick();
            host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void remotePlaylistPlaysItsFirstEntryOrKeepsTheError() throws Exception {
        // An M3U list with two entries; the screen must play the first, one.mp3.
        String m3u = host.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\nhttp://localhost/one.mp3\nhttp://localhost/two.mp3\n".getBytes(), false);
        String pls = host.serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost/three.mp3\nTitle1=Three\nNumberOfEntries=1\n".getBytes(), false);
        // Served as HTML so the screen must reject it with "Not a playlist: " followed by its URL.
        String html = host.serve("/page.html", "text/html", "<html><body>no</body></html>".getBytes(), false);
        // Port 1 on the loopback address is not served, so loading this list fails; the test only
        // waits for some error message.
        String unreachable = "http://127.0.0.1:1/list.m3u";
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            givePlaylist(screen, new AudioItem("M3U", "", m3u, AudioItem.TYPE_REMOTE_PLAYLIST),
                    new AudioItem("PLS", "", pls, AudioItem.TYPE_REMOTE_PLAYLIST),
                    new AudioItem("HTML", "", html, AudioItem.TYPE_REMOTE_PLAYLIST),
                    new AudioItem("Gone", "", unreachable, AudioItem.TYPE_REMOTE_PLAYLIST));
            AudioplayerActivity activity = open(screen);
            cell(activity, 0).performClick();
            host.runUntil(() -> host.running(SoundboardService.class) != null
                    && "http://localhost/one.mp3".equals(host.running(SoundboardService.class).source));
            cell(activity, 1).performClick();
            host.runUntil(() -> "http://localhost/three.mp3".equals(host.running(SoundboardService.class).source));
            assertEquals(PlaybackState.Playing, playing().playbackState);

            cell(activity, 2).performClick();
            host.runUntil(() -> activity.loadErrorMessage != null);
            assertEquals(screen.getSimpleName(), "Not a playlist: " + html, activity.loadErrorMessage);
            // Cleared so the following wait can only pass on the unreachable list's own error.
            activity.loadErrorMessage = null;
            cell(activity, 3).performClick();
            host.runUntil(() -> activity.loadErrorMessage != null);
        }
    }
}
