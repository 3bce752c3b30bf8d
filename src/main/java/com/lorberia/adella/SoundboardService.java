/*
 * A soundboard playback service on top of AudioService. Intents reach onStartCommand, which maps
 * each action string to play, pause, skip, stop, rewind, URL loading or a conditional pause or
 * play. Audio focus is requested transiently with ducking. On Android O and later it uses one
 * cached AudioFocusRequest, and on earlier versions the music stream; focusState records the
 * result. A receiver registered in onCreate and removed in onDestroy turns the noisy-output
 * broadcast into a pause.
 */
package com.lorberia.adella;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import playback.MediaAction;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and reused, so abandoning focus passes the same object
     * that was used to request it.
     */
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            if (receivedAction.equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The pause intent is passed straight to onStartCommand rather than sent, so this
                // instance handles it at once.
                Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);

                pauseIntent.putExtra("com.lorberia.adella.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }

        }
    };

    private static final String ACTION_BASE = "com.lorberia.adella.soundboard.action.";
    public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    public static final String ACTION_STOP = ACTION_BASE + "STOP";
    public static final String ACTION_SKIP = ACTION_BASE + "SKIP";
    public static final String ACTION_REWIND = ACTION_BASE + "REWIND";
    public static final String ACTION_URL = ACTION_BASE + "URL";
    public static final String IGNORE_PAUSE_IF_STOPPED = "com.lorberia.adella.extra.IGNORE_PAUSE_IF_STOPPED";

    /**
     * Unlike the actions above these are not public, but onStartCommand still dispatches them.
     */
    private static final String ACTION_PAUSE_IF_PLAYING = ACTION_BASE + "PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = ACTION_BASE + "PLAY_IF_PAUSED";

    @Override public final String getPlayAction() { return ACTION_PLAY;}
    @Override public final String getPauseAction() { return ACTION_PAUSE;}
    @Override public final String getStopAction() { return ACTION_STOP;}
    @Override public final String getSkipAction() { return ACTION_SKIP;}
    @Override public final String getRewindAction() { return ACTION_REWIND;}

    @Override final int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }
    /**
     * STOP_FOREGROUND_DETACH is the stopForeground flag that leaves the notification showing after
     * the service leaves the foreground.
     */
    @Override final int getIdleType() {
        return STOP_FOREGROUND_DETACH;
    }
    @Override protected final void onSourceChanged(String source) {}
    @Override protected final void onTrackPositionChanged(String source, long position) {}
    @Override protected final void onBufferingStarted() {}
    @Override protected final void onBufferingEnded() {}
    @Override protected final void onPlaybackCompleted() {}
    @Override protected final void onPlaybackReset() {}

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request is built only once. Transient may-duck gain asks for short focus while other
        // audio may keep playing quietly, and accepting delayed gain lets a refused request be
        // granted later. willPauseWhenDucked marks this app as pausing rather than ducking.
        if (focusRequest == null) {
            focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                    .setAudioAttributes(this.audioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.onAudioFocusChangeListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A request is made only when focus is not already held and a listener exists.
            // focusState changes only when requestFocus reports success.
            if (focusState != FocusState.Focused && onAudioFocusChangeListener != null && onAudioFocusChangeListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && onAudioFocusChangeListener != null && onAudioFocusChangeListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This mirrors requestAudioFocus: only a Focused state is released, and on O and later
            // the cached request is passed back.
            if (focusState == FocusState.Focused && onAudioFocusChangeListener != null && onAudioFocusChangeListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else if (focusState == FocusState.Focused && onAudioFocusChangeListener != null && onAudioFocusChangeListener.abandonFocus()) {
            focusState = FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A failed registration is swallowed so creation continues; because it uses the
        // application context, onDestroy unregisters there too.
        try {
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));

        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Once the player is prepared, the state becomes Playing and the notification shows the
        // track name with the localized playing label.
        setState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                loadUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // A killed service is not recreated with a null intent, though the null check above still
        // guards against one.
        return START_NOT_STICKY;
    }

    // Restarts the current sound from the beginning when play is requested while already playing.
    @Override
    final void play(Intent intent) {
        // The rewind happens only when the controls report SEEK_TO support; otherwise super.play
        // runs without it.
        if (this.playbackState == PlaybackState.Playing && this.controls != null && this.controls.supportsAction(MediaAction.SEEK_TO)) {
            this.controls.seekTo(0);
        }

        super.play(intent);
    }
}
