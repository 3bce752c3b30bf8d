package com.lorberia.adella;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the playback service: plays one track at a time (a sound in the app's assets, a file or a
 * stream URL) and moves within the playlist that the PlaylistManagers last told it of. It keeps a
 * notification that names the track, in the foreground while it plays.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
    /** PLAY: the track's asset path, file path or URL. */
    static final String EXTRA_PATH = "com.lorberia.adella.extra.PATH";
    /** PLAY and URL: the title shown for the track. */
    static final String EXTRA_TITLE = "com.lorberia.adella.extra.TITLE";
    /** PLAY: the audio cache whose downloaded copy of a remote track is played. */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorberia.adella.extra.AUDIO_CACHE_FILENAME";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    MediaPlayerControls controls;
    AudioFocusHelper onAudioFocusChangeListener;
    /** The track loaded: an asset path, a file path or a URL. */
    String source;
    private String trackName = "";
    private String notificationText = "";

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    /** The foreground service type while playing. */
    abstract int getForegroundType();
    /** How the service leaves the foreground when it is idle (paused or finished). */
    abstract int getIdleType();

    protected abstract void onSourceChanged(String source);
    protected abstract void onTrackPositionChanged(String source, long position);
    protected abstract void onBufferingStarted();
    protected abstract void onBufferingEnded();
    protected abstract void onPlaybackCompleted();
    protected abstract void onPlaybackReset();

    abstract AudioFocusRequest buildFocusRequest();
    abstract void requestAudioFocus();
    abstract void abandonAudioFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        onAudioFocusChangeListener = new AudioFocusHelper(this);
        controls = new MediaPlayerControls(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        abandonAudioFocus();
        controls.player.release();
        super.onDestroy();
    }

    AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Plays the track the intent names; without one, or for the track already loaded, resumes it. */
    void play(Intent intent) {
        String path = cachedPath(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        if (path != null && !path.equals(source)) {
            load(path, intent.getStringExtra(EXTRA_TITLE));
        } else if (source != null && playbackState != PlaybackState.Preparing) {
            requestAudioFocus();
            // A loaded player is prepared already: it goes on as when it first became ready.
            onPrepared(controls.player);
        }
    }

    /** A remote track downloaded into the named audio cache plays from its cached file. */
    private static String cachedPath(String path, String cacheName) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(cacheName);
        return cache != null && path != null && cache.isCached(path) ? cache.getPath(path) : path;
    }

    /** Plays the stream at the intent's data URL. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            load(url, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    private void load(String path, String title) {
        requestAudioFocus();
        source = path;
        trackName = title != null ? title : path;
        setState(PlaybackState.Preparing);
        onSourceChanged(path);
        try {
            controls.load(this, path);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    /** Pauses a playing track; with updateNotification the notification says it is paused. */
    void pause(boolean updateNotification) {
        if (playbackState != PlaybackState.Playing) return;
        setState(PlaybackState.Paused);
        onTrackPositionChanged(source, controls.player.getCurrentPosition());
        stopForeground(getIdleType());
        if (updateNotification) {
            setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        controls.reset();
        source = null;
        setState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // A pause detached the notification from the service, so it is cancelled by its id.
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        onPlaybackReset();
    }

    /** The next track of the playlist, after the last the first. */
    void skip() {
        move(1);
    }

    /** The track before this one in the playlist, or the first. */
    void rewind() {
        move(-1);
    }

    private void move(int step) {
        Playlist list = playlist;
        if (list == null || list.tracks.isEmpty()) return;
        int index = 0;
        while (index < list.tracks.size() && !list.tracks.get(index).path.equals(source)) index++;
        index = index == list.tracks.size() ? 0 : Math.max(0, (index + step) % list.tracks.size());
        AudioItem item = list.tracks.get(index);
        load(item.path, item.title);
    }

    /** Playing starts the player and Paused pauses it. */
    void setState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Playing) {
            controls.player.start();
        } else if (state == PlaybackState.Paused) {
            controls.player.pause();
        }
    }

    String getTrackName() {
        return trackName;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Posts the notification with the playback controls: in the foreground while playing. */
    void updateNotification() {
        boolean playing = playbackState == PlaybackState.Playing;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_rewind), control(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        control(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), control(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), control(getStopAction()))
                .build();
        if (!playing) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, getForegroundType());
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Starts this service with the given control action. */
    private PendingIntent control(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        playbackState = PlaybackState.Stopped;
        source = null;
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        onPlaybackCompleted();
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        onTrackPositionChanged(source, player.getCurrentPosition());
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStarted();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnded();
        }
        return false;
    }
}
