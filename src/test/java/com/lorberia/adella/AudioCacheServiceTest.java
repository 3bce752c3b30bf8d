/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric, against three HTTP resources
 * that the TestHost serves: a short audio body, the same body marked slow, and an HTML page. Each
 * test drives the service through onStartCommand intents, direct calls or the binder's
 * AudioCacheApi. It then uses host.runUntil to wait for a broadcast or condition before asserting
 * on broadcasts received, requests recorded, notifications, files and cache items. Further tests
 * cover the map's size limit, and saving, loading, switching and merging named cache maps.
 */
package com.lorberia.adella;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are built by appending a suffix such as "DOWNLOAD" to
     * these prefixes.
     */
    private static final String ACTION = "com.lorberia.adella.AudioCache.action.";
    private static final String CACHE = "com.lorberia.adella.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.lorberia.adella.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lorberia.adella.extra.";
    /**
     * An eight-byte body. Its length is the expected PROGRESS_BYTES, TOTAL_BYTES and notification
     * progress maximum, and its bytes are compared with the cached file.
     */
    private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 4, 0, 0, 0};

    private final TestHost host = new TestHost();
    private AudioCacheService service;
    private PendingIntent autoplay;
    private String audio;
    private String slow;
    private String page;

    @Before
    public void setUp() throws Exception {
        audio = host.serve("/a.wav", "audio/wav", AUDIO, false);
        // The same body, served with the last argument true. It is used where a test must act
        // while the download is still running.
        slow = host.serve("/slow.wav", "audio/wav", AUDIO, true);
        // The Content-Type carries a parameter after the media type. htmlAnswerEndsInError expects
        // its ERROR to mention text/html.
        page = host.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes(), false);
        service = host.service(AudioCacheService.class);
        // Every action that got, saved and last look up in these tests is registered here.
        host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED",
                CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE", DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED");
        // assertAutoplayed looks for a started activity with this intent's action, "play".
        autoplay = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private boolean got(String action) {
        return !host.received(action).isEmpty();
    }

    private boolean saved(String fileName) {
        return host.received(CACHE + "SAVED").stream().anyMatch(intent -> fileName.equals(intent.getStringExtra(EXTRA + "FILENAME")));
    }

    private Intent last(String action) {
        List<Intent> intents = host.received(action);
        // Throws when nothing was received, so callers first wait with runUntil for that action.
        return intents.get(intents.size() - 1);
    }

    private void assertAutoplayed() {
        Intent started = shadowOf(host.app).getNextStartedActivity();
        // A missing activity maps to null, so the check fails as an assertion rather than with a
        // NullPointerException.
        assertEquals("play", started == null ? null : started.getAction());
    }

    @Test
    public void downloadCachesFileAndAutoplaysThenDeleteRemovesIt() throws Exception {
        Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", audio)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(download, 0, 1);
        host.runUntil(() -> got(CACHE + "DOWNLOADED"));
        assertTrue(got(CACHE + "DOWNLOADING"));
        // The status broadcasts must arrive in exactly this order, with nothing else between them.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.received(CACHE + "STATUS_CHANGE").stream()
                .map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList()));
        // The first request the host recorded carried the audio Accept header.
        assertEquals("audio/*", host.requests.get(0).getFirst("Accept"));
        // The last PROGRESS counts all 8 bytes, and the total equals the body length.
        assertEquals(AUDIO.length, last(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, last(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = service.getItemPath(audio);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCachedFile(audio));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(audio).status);
        assertAutoplayed();

        // Resending the same intent for a cached uri is answered with ALREADY_IN_CACHE, and no
        // download notification is shown at that point.
        service.onStartCommand(download, 0, 2);
        host.runUntil(() -> got(CACHE + "ALREADY_IN_CACHE"));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", audio), 0, 3);
        host.runUntil(() -> got(CACHE + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCachedFile(audio));
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is two. The callback records key plus ok, so "btrue" means b was dropped with
        // ok true.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        // The directory has to exist before files are written into it.
        new File(map.getDirectory()).mkdirs();
        for (String uri : List.of("a", "b")) {
            map.setFileName(uri, uri);
            map.setCached(uri, true);
            Files.write(new File(map.getPath(uri)).toPath(), AUDIO);
        }
        String pathB = map.getPath("b");
        map.getItem("a"); // a is used again, so b is the least recently used
        // Adding a third key, c, overflows the capacity of two and drops b. The test waits because
        // the callback may run later.
        map.setStatus("c", CacheItem.Status.QUEUED);
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals(List.of("btrue"), deleted);
        assertFalse(new File(pathB).exists());
        assertTrue(map.isCached("a"));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        service.download(page);
        host.runUntil(() -> got(CACHE + "ERROR"));
        assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // Neither the target file nor the temporary file is left behind after the error.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(new File(service.getItemTempPath(page)).exists());
    }

    @Test
    public void cancelThroughBinderStopsRunningDownload() throws Exception {
        AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        api.download(slow);
        // Waiting for a first PROGRESS makes sure the download is running when the cancel is sent.
        host.runUntil(() -> got(DOWNLOADER + "PROGRESS"));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        api.cancelDownload(slow);
        // Lets pending work run, so the cancel is handled before host.open is called and the test
        // waits for CANCELLED.
        host.runUntil(() -> true);
        host.open();
        host.runUntil(() -> got(DOWNLOADER + "CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(slow).status);
        assertFalse(new File(api.getItemPath(slow)).exists());
        assertFalse(new File(api.getItemTempPath(slow)).exists());
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        service.download(audio);
        host.runUntil(() -> got(CACHE + "DOWNLOADED"));
        String path = service.getItemPath(audio);
        // Saves the current cache map to the file named "saved".
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        host.runUntil(() -> saved("saved"));
        host.destroy(AudioCacheService.class);
        // After the first service is destroyed, null is registered under "saved". The runUntil
        // below waits for the name to map to a loaded cache again.
        AudioCacheService.registerCacheMap("saved", null);

        AudioCacheService second = host.service(AudioCacheService.class);
        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        host.runUntil(() -> AudioCacheService.getCacheMap("saved") != null);
        second.setCurrentCache("saved");
        assertTrue(second.isCachedFile(audio));
        // The loaded map gives the same file path as before it was saved.
        assertEquals(path, second.getItemPath(audio));
    }

    @Test
    public void setCurrentCacheSavesOldCacheAndSwitches() throws Exception {
        service.setItemComplete(page, true);
        // The first switch keeps page, which was marked complete before any name was set.
        service.setCurrentCache("first");
        assertTrue(service.isCachedFile(page));
        service.setItemComplete(audio, true);
        // Switching to "second" saves "first", which now also holds audio, to its file, and
        // "second" does not hold audio.
        service.setCurrentCache("second");
        host.runUntil(() -> saved("first"));
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("first")).isCached(audio));
        assertFalse(service.hasCacheItem(audio));
        // Switching back restores the saved entries.
        service.setCurrentCache("first");
        assertTrue(service.isCachedFile(audio));
    }

    @Test
    public void mergeAndDeleteCacheTakesInOtherFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached(audio, true);
        other.save(host.app.getFileStreamPath("other"));
        service.setCurrentCache("merged");
        service.setItemComplete(page, true);
        // The test waits for both the LOADED broadcast and the deletion of the other map's file.
        service.mergeAndDeleteCache("other");
        host.runUntil(() -> got(CACHE + "LOADED") && !host.app.getFileStreamPath("other").exists());
        assertTrue(service.isCachedFile(audio));
        assertTrue(service.isCachedFile(page));
        // The registry now maps "merged" to the combined map and nothing to "other".
        assertTrue(AudioCacheService.getCacheMap("merged").isCached(audio));
        assertNull(AudioCacheService.getCacheMap("other"));
    }

    @Test
    public void downloadForCacheNoLongerCurrentReachesItsFile() throws Exception {
        service.setCurrentCache("old");
        service.downloadFile(slow, false, true, autoplay);
        host.runUntil(() -> got(CACHE + "DOWNLOADING"));
        // The switch happens while the slow download is running.
        service.setCurrentCache("new");
        host.open();
        host.runUntil(() -> got(CACHE + "DOWNLOADED"));
        // The finished download is recorded in "old", the cache current when it started, and not
        // in "new". Its file holds the full body, and autoplay still fires.
        assertFalse(service.hasCacheItem(slow));
        AudioCacheMap old = AudioCacheMap.load(host.app.getFileStreamPath("old"));
        assertTrue(old.isCached(slow));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(old.getPath(slow)).toPath()));
        assertAutoplayed();
    }
}
