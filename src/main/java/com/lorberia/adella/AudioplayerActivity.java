package com.lorberia.adella;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A soundboard screen: shows its playlist's tracks in a grid and plays the one tapped. The playlist
 * comes from the screen's PlaylistManager: loaded from its file, or on the first start expanded
 * from the screen's four string arrays and saved. Remote audio is fetched into the screen's own
 * audio cache and played from there, a remote playlist plays its first entry, and a long press
 * shows a track's info.
 */
abstract class AudioplayerActivity extends Activity {
    private static final String EXTRA = "com.lorberia.adella.PlaylistManager.extra.";
    private static final int COLUMNS = 2;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;

    final List<AudioItem> tracks = new ArrayList<>();
    AudioCacheService audioCache;
    private boolean expanding;

    /** The last message of a remote playlist that could not be loaded. */
    String loadErrorMessage;
    /** The fields of the track info dialog. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    String trackInfoDescription;
    /** The title tag read from the file, beside the track's own title. */
    String trackTitle;
    String itemImage;
    boolean showingTrackInfo;
    /** The track info dialog's text, while the dialog is built. */
    TextView trackInfoText;

    /** The LOAD intent of the screen's PlaylistManager, for the given file. */
    abstract Intent createLoadIntent(String filename);
    abstract Playlist getCurrentPlaylist();
    abstract void setCurrentPlaylist(Playlist playlist);
    /** The screen's files, titles, descriptions and track types arrays. */
    abstract int[] playlistArrays();
    /** The screen's listener of a remote playlist loaded for a track. */
    abstract PlaylistLoader.PlaylistListener createPlaylistListener(AudioItem item);
    /** The screen's listener of a track's info, which shows it. */
    abstract TrackInfoListener createTrackInfoListener(AudioItem item);
    /** Shows the info of a track that has no file to read. */
    abstract Runnable createNoTrackInfoTask(AudioItem item);
    /** Tells that a track's info could not be read. */
    abstract Runnable createTrackInfoErrorTask();

    /** The screen's id: its playlist id, and the stem of its playlist and cache file names. */
    String screenId() {
        return getClass().getSimpleName();
    }

    String playlistFile() {
        return screenId() + ".playlist";
    }

    String cacheFile() {
        return screenId() + ".cache";
    }

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
            holder.itemView.setOnLongClickListener(view -> {
                onTrackLongClicked(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showTracks(getCurrentPlaylist());
            } else if (!expanding && (action.endsWith(".PLAYLIST_NOT_LOADED") || action.endsWith(".ERROR"))) {
                expandPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
            audioCache.setCurrentCache(cacheFile());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        ((TextView) findViewById(R.id.playlist_title)).setText(getTitle());
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        grid.setAdapter(adapter);

        Intent load = createLoadIntent(playlistFile());
        String prefix = managerPrefix(load);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The manager's action prefix, read off its LOAD action. */
    private static String managerPrefix(Intent load) {
        String action = load.getAction();
        return action.substring(0, action.length() - "action.LOAD".length());
    }

    /** First start: a playlist of the screen's id and title, expanded from its arrays and saved. */
    private void expandPlaylist() {
        expanding = true;
        setCurrentPlaylist(new Playlist.PlaylistBuilder(screenId(), getTitle().toString()).build());
        Intent load = createLoadIntent(playlistFile());
        int[] arrays = playlistArrays();
        startService(new Intent(managerPrefix(load) + "action.EXPAND").setComponent(load.getComponent())
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", playlistFile())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** SoundboardService's PLAY of a track; a remote one is played from this screen's cache. */
    Intent playIntent(AudioItem item) {
        return new Intent(SoundboardService.ACTION_PLAY, null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_PATH, item.path)
                .putExtra(AudioService.EXTRA_TITLE, item.title)
                .putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, cacheFile());
    }

    void onTrackClicked(AudioItem item) {
        if (AudioItem.TYPE_REMOTE_AUDIO.equals(item.trackType)) {
            if (audioCache == null) return;
            if (audioCache.isCachedFile(item.path)) {
                startService(playIntent(item));
            } else {
                PendingIntent autoplay = PendingIntent.getService(this, item.path.hashCode(), playIntent(item),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                audioCache.downloadFile(item.path, false, true, autoplay);
            }
        } else if (AudioItem.TYPE_REMOTE_PLAYLIST.equals(item.trackType)) {
            PlaylistLoader.load(item.path, createPlaylistListener(item));
        } else {
            startService(playIntent(item));
        }
    }

    /** A remote playlist loaded for the track: its first entry is played as a stream. */
    void onPlaylistDataLoaded(AudioItem item, RemotePlaylist playlist) {
        if (playlist != null && !playlist.entries.isEmpty()) {
            startService(new Intent(SoundboardService.ACTION_URL, Uri.parse(playlist.entries.get(0).path), this,
                    SoundboardService.class).putExtra(AudioService.EXTRA_TITLE, item.title));
        }
    }

    /** Shows the reading dialog, then the track's info read from its file; a remote track has none. */
    void onTrackLongClicked(AudioItem item) {
        showDialog(DIALOG_READING_TRACK_INFO);
        if (item.isRemote()) {
            new Handler(getMainLooper()).post(createNoTrackInfoTask(item));
        } else {
            TrackInfo.read(this, item.path, createTrackInfoListener(item), createTrackInfoErrorTask());
        }
    }

    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoGenre = trackInfoComment = "";
        trackInfoPath = trackInfoDescription = trackTitle = itemImage = "";
        showingTrackInfo = false;
    }

    /** The track info dialog is built anew, from the fields as they are when it shows. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoText = null;
    }

    /** Writes the fields that have a value into the track info dialog, when it is built. */
    void updateTrackInfo() {
        if (trackInfoText == null) return;
        StringBuilder text = new StringBuilder();
        String[] values = {trackInfoTitle, trackTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre,
                trackInfoComment, trackInfoDescription, trackInfoPath, itemImage};
        int[] labels = {R.string.track_info_title, R.string.track_info_tag_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre, R.string.track_info_comment,
                R.string.track_info_description, R.string.track_info_path, R.string.track_info_image};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                text.append(getString(labels[i], values[i])).append('\n');
            }
        }
        trackInfoText.setText(text.toString().trim());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoText = (TextView) getLayoutInflater().inflate(R.layout.track_info, null);
            updateTrackInfo();
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
