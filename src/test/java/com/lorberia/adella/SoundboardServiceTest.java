/*
 * Creates SoundboardService and sends it intents straight through onStartCommand, checking
 * playback state, audio focus, and the foreground notification's text and controls. setUp hands
 * AudioService a two-track playlist before creating the service, so skip and rewind have tracks to
 * move between. send idles the main looper after each command so callbacks posted by the media
 * player shadow run before assertions read the state. Robolectric's MediaPlayer and AudioManager
 * shadows report positions, focus requests and notifications.
 */
package com.lorberia.adella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SoundboardService started as Android starts it; Robolectric's MediaPlayer stands for the device's. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private SoundboardService service;

    @Before
    public void setUp() {
        // Each source reports a 2000 ms duration and no preparation delay, so a play reaches
        // Playing on the next idle and completes 2000 ms later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Track order One, Two defines where SKIP and REWIND land.
        AudioService.onPlaylistLoaded(new Playlist("board", "Board", List.of(
                new AudioItem("One", "", "sounds/tone_c.wav", AudioItem.TYPE_LOCAL),
                new AudioItem("Two", "", "sounds/tone_e.wav", AudioItem.TYPE_LOCAL))));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, Intent intent) {
        service.onStartCommand(intent.setAction(action), 0, 1);
        // Without idling, the prepare callback would not have run and playbackState would not yet
        // be Playing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String path, String title) {
        send(SoundboardService.ACTION_PLAY, new Intent().putExtra(AudioService.EXTRA_PATH, path)
                .putExtra(AudioService.EXTRA_TITLE, title));
    }

    private String notificationText() {
        // The notification text has the form "<title> (<state>)", e.g. "One (Playing)".
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The actions the notification's controls start the service with, in order. */
    private static List<String> controls(Notification notification) {
        return Arrays.stream(notification.actions)
                .map(action -> shadowOf(action.actionIntent).getSavedIntent().getAction()).collect(Collectors.toList());
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPreparesAndPlaysAndPlayAgainRestarts() {
        play("sounds/tone_c.wav", "One");
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(true, service.controls.player.isPlaying());
        assertEquals("One (Playing)", notificationText());
        assertNotNull(audio().getLastAudioFocusRequest());
        assertEquals(FocusState.Focused, service.focusState);

        // The shadow player advances with looper time, so 500 ms of idling moves the position to
        // 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, service.controls.player.getCurrentPosition());
        // Playing the same path again restarts it from position 0.
        play("sounds/tone_c.wav", "One");
        assertEquals(0, service.controls.player.getCurrentPosition());
        assertEquals(true, service.controls.player.isPlaying());

        // Another 2000 ms passes the track's end, so completion stops playback, abandons focus,
        // and no notification may still end in "(Playing)".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(FocusState.NoFocus, service.focusState);
        // assertSame needs buildFocusRequest to return the same instance that was abandoned.
        assertSame(service.buildFocusRequest(), audio().getLastAbandonedAudioFocusRequest());
        assertFalse(shadowOf(notifications()).getAllNotifications().stream()
                .anyMatch(notification -> notification.extras.getString(Notification.EXTRA_TEXT).endsWith("(Playing)")));
    }

    @Test
    public void notificationControlsStartTheServiceWithItsActions() throws Exception {
        play("sounds/tone_c.wav", "One");
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(List.of(SoundboardService.ACTION_REWIND, SoundboardService.ACTION_PAUSE,
                SoundboardService.ACTION_SKIP, SoundboardService.ACTION_STOP), controls(playing));

        // Index 1 is the pause control; sending it only records a started-service intent, which
        // the test then delivers by hand.
        playing.actions[1].actionIntent.send();
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), pause.getComponent().getClassName());
        service.onStartCommand(pause, 0, 2);
        assertEquals(PlaybackState.Paused, service.playbackState);
        // Id 1 is the notification the service updates.
        Notification paused = shadowOf(notifications()).getNotification(1);
        assertEquals("One (Paused)", paused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of(SoundboardService.ACTION_REWIND, SoundboardService.ACTION_PLAY,
                SoundboardService.ACTION_SKIP, SoundboardService.ACTION_STOP), controls(paused));
    }

    @Test
    public void intentsChangeStateAsTheirNamesSay() {
        play("sounds/tone_c.wav", "One");
        send(SoundboardService.ACTION_PAUSE, new Intent());
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(false, service.controls.player.isPlaying());
        send("com.lorberia.adella.soundboard.action.PLAY_IF_PAUSED", new Intent());
        assertEquals(PlaybackState.Playing, service.playbackState);
        send("com.lorberia.adella.soundboard.action.PAUSE_IF_PLAYING", new Intent());
        assertEquals(PlaybackState.Paused, service.playbackState);

        send(SoundboardService.ACTION_SKIP, new Intent());
        // From One, SKIP gives Two, a second SKIP wraps to One, a third gives Two, and REWIND goes
        // back to One.
        assertEquals("Two (Playing)", notificationText());
        send(SoundboardService.ACTION_SKIP, new Intent());
        assertEquals("One (Playing)", notificationText());
        send(SoundboardService.ACTION_SKIP, new Intent());
        send(SoundboardService.ACTION_REWIND, new Intent());
        assertEquals("One (Playing)", notificationText());

        // ACTION_URL takes the stream address from the intent's data, not from an extra.
        send(SoundboardService.ACTION_URL, new Intent().setData(Uri.parse("http://localhost/stream.mp3")));
        assertEquals(DataSource.toDataSource("http://localhost/stream.mp3"), shadowOf(service.controls.player).getDataSource());
        assertEquals(PlaybackState.Playing, service.playbackState);

        // A null intent and an unknown action must both leave playback Playing.
        service.onStartCommand(null, 0, 1);
        send("com.lorberia.adella.soundboard.action.UNKNOWN", new Intent());
        assertEquals(PlaybackState.Playing, service.playbackState);

        send(SoundboardService.ACTION_STOP, new Intent());
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertEquals(FocusState.NoFocus, service.focusState);
        // Stopping abandons the same focus request that playback took.
        assertSame(service.buildFocusRequest(), audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void noisyOutputAndFocusLossPause() {
        play("sounds/tone_c.wav", "One");
        // Sent as an ordinary application broadcast; idling delivers it to the service's
        // noisy-output receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, service.playbackState);

        send(SoundboardService.ACTION_PLAY, new Intent());
        assertEquals(PlaybackState.Playing, service.playbackState);
        // Calls the registered focus listener directly with a permanent loss, which must pause
        // playback.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.Paused, service.playbackState);
    }
}
