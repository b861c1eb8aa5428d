/*
 * Drives a playlist screen whose tracks come from resource arrays, either built directly in
 * onCreate or loaded and expanded by Radio246057_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver and a static current-playlist hand-off. onStart
 * binds AudioService for playback and AudioCacheService for downloads and registers the local
 * receivers. onStop saves the playlist, cancels the cache scan, unbinds and unregisters, so
 * bindings and receivers are live only between the two calls. The playlist field is shared with
 * the service: connection and load handlers either hand it to the service or adopt the service's
 * instance when both hold the same playlist, and a pending autoplay is resolved once. Buttons,
 * list clicks and context-menu groups become service intents, cache requests, ringtone requests
 * behind permission checks, shares, or a track-info dialog filled by background metadata tasks.
 */
package com.mivorio.dev516441.app867202;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: for the transport buttons, and as both the
 * item-click and the context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter, so
 * list taps arrive at onItemClick and long presses at onCreateContextMenu.
 */
public class Radio246057 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Set only when onToolbarSwatchReady receives a custom colour other than -1, and then used as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef when the playback connection comes up.
     * onServiceDisconnected and onStop leave it in place; only onDestroy sets it back to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart straight after bindService is called, before the connection reports
     * back, so it means a bind was requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Scan started in cacheConnection.onServiceConnected and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog; onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * This field and the track-info strings after it hold the content of the track-info dialog, so
     * onPrepareDialog can refill it and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the track-info dialog. Non-null means a lookup is
     * pending; it is saved as a parcelable and, when restored, counts as track info in progress in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for pendingItem; cancelled by the progress dialog's cancel listener
     * and by onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml compares stream URIs against this value; a live stream whose URI equals it gets an
     * empty Shoutcast result instead of a network lookup. It is written to and read from saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold tracks that need the playlist manager; then the playlist
     * is loaded asynchronously, saved in onStop and ads are refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create not launched from a notification; cleared as soon as an autoplay
     * is resolved, whether or not it plays.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to start the refresh animation made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only set true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is showing; its OK and cancel handlers clear it, and
     * onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTaskHolder loaderState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and it is later passed to
     * AppInfo.getAppName for share texts.
     */
    int accentColor = -1;
    /**
     * Together with permissionItemIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which playlist index wait for a permission answer; -1 in both means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one.
     */
    private Toast toast = null;
    /**
     * Icon and text colour applied by applyToolbarTheme; this initial value stays only when the
     * theme lookup fails.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so successive ticks alternate between showing and hiding the
     * time text.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; showTrackInfo and the dialog code post UI work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh create; -1
     * means none. It takes precedence over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 shows the collected
     * track info, 3 is the progress dialog that triggers the lookup.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * On connect, an idle service (no playlist or an empty one) gets our playlist without
     * autostart. If the service already holds the same playlist, we adopt the service's instance
     * so both sides share the same current index and state. Any pending autoplay then runs if
     * the service is stopped, or paused on another playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be the app's ServiceBinder; serviceRef gives access to the
            // running AudioService instance.
            ServiceBinder playbackBinder = (ServiceBinder)binder;
            audioService = (AudioService)playbackBinder.serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlist hand-off below, so it only shows something
            // when the service was already on this playlist.
            refreshPlaybackUi();
            // A service paused on this playlist makes the time text blink right after connecting,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An idle service, with no playlist or an empty one, receives this activity's
                    // playlist.
                    if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(audioPlaylist)) {

                        // Adopting the service's instance means later index changes made by the
                        // service are seen by the adapter and by isPlayingThisPlaylist without
                        // copying state.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                    // A track index from the launching intent wins over the default autoplay of
                    // track 0. Both flags are cleared so autoplay happens at most once. Autoplay
                    // runs only if the service is stopped, or paused on another playlist.
                    boolean mayAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Example: a fresh launch with AutoPlayTrack 2 while the service is stopped
                    // plays track 2; if the service is playing this same playlist nothing starts,
                    // but both flags are still cleared.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            // Once bound, the cache service is told which cache file to use and asked to load this
            // activity's cache data before the sync scan starts.
            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246057_cache.dat");
            // The scan needs audioCacheService, which is available only from here on; it runs in
            // the background and refreshes the list if any cache state changed.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio246057.this;
            cacheTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound here lets the next onStart bind again.
            cacheBound = false;
            loaderState = null;
        }
    };

    /**
     * Started while playback is paused and stopped on Preparing, Playing, Stopped and in onStop;
     * each stop site sets the time text visible again because the last tick may have hidden it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service and reschedules itself one second
     * later only while the service is playing, so the chain ends at the first run after playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on that text view.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone-set and error results of SetRingtoneService; both
     * actions are recognised and neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the results of the playlist manager. The loaded or expanded playlist is read from
     * Radio246057_PlaylistManager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Was the service playing this playlist (or none) before the load?
                boolean playlistWasCurrent = true;
                // With no service there is nothing to switch; a service holding some other
                // playlist also means this one was not current.
                if (audioService == null) {
                    playlistWasCurrent = false;
                } else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistWasCurrent = false;
                }

                // Every load resets repeat to OFF and takes the shuffle mode from currentPlayMode,
                // so a saved PLAYLIST_MODE wins over what the loaded file holds.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlayMode();

                Playlist extracted = Radio246057_PlaylistManager.getCurrentPlaylist();
                if (extracted != null) {
                    playlist = extracted;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track and playback state on the new instance
                    // before the adapter and the save see it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    // If we were playing, switch the service to the updated playlist.
                    if (playlistWasCurrent) {
                        // Switches the service even when syncServicePlaylist returned early; this
                        // also covers a service that held no playlist at all.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Same blink start as in onServiceConnected, for a service left paused on the
                    // reloaded playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                reloadPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Was the service playing this playlist (or none) before the expansion?
                boolean playlistWasCurrent = true;
                if (audioService == null) {
                    playlistWasCurrent = false;
                } else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistWasCurrent = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlayMode();

                Playlist extracted = Radio246057_PlaylistManager.getCurrentPlaylist();
                if (extracted != null) {
                    playlist = extracted;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case there is no savePlaylist here: reloadPlaylist asks
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // If we were playing, switch the service to the updated playlist.
                    if (playlistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist was extracted, so the spinner never stays on after an
                // expansion result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING has an effect,
                    // ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: {
                            // Nothing to do.
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its position and state. Callers
     * assign the loaded list to the playlist field first, so the equality check compares the
     * service's list with the new one. A service list that is a different playlist stops the
     * method without touching the service.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // Same playlist, possibly with state updates.  Preserve the current track.
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    if ((playingTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service index is -1 but it still has a current item; if
                            // indexOf finds nothing and the item's URI sits at position 2 of the
                            // new list, the new list's current index becomes 2.
                            playingTrack = loaded.indexOf(current);
                            if (playingTrack == -1) {
                                playingTrack = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // alone.
                    if (loaded.isValidIndex(playingTrack)) {
                        loaded.setCurrentIndex(playingTrack);
                    }
                }
                // Copying the service's playback state means saveListState later records what the
                // service is actually doing.
                loaded.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service held no playlist, so an idle service always receives
            // the loaded list.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist again from the resource arrays. The builder
     * here gets no resources; the manager receives their ids in the intent extras and reports back
     * with PLAYLIST_EXPANDED or ERROR.
     */
    private void reloadPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio246057_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio246057/radio_playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Both construction paths use the activity's class name as the playlist id, so playlists
        // built either way carry the same id.
        builder.id = getClass().getName();
        // The skeleton is published through the static hand-off before the service starts, so the
        // manager finds it when it handles EXPAND.
        Radio246057_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246057_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246057_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246057_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246057_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246057_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // If the menu is not built yet, this only sets progressPending.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only re-pointed at the current playlist. A
     * pending autoplay is honoured only if the service is stopped, or is paused on another
     * playlist; otherwise the request is dropped, since both flags are cleared either way. With no
     * service bound the flags are kept for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        // Before onCreate has found the recycler view there is nothing to bind.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246057);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every adapter refresh scrolls back to the saved listIndex, so a reload keeps the list
        // where the user last left it.
        restoreListPosition();

        if (playlist != null) {
            // Without a service the autoplay flags stay set; onServiceConnected resolves them with
            // the same rules.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the position saved by saveListState from the activity's own preferences, defaulting to
     * the top row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int selectedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedPosition);
            }
        }
    }

    /**
     * Saves the list position plus, when a playlist exists, its player state and current index.
     * Called from onPause and before a manual refresh so the adapter refresh after reloading can
     * scroll back.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example an empty list, and is stored as 0.
        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }

        // Save the position of the first fully visible item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity
                // pauses.
                editor.commit();
            }
        }
    }

    /**
     * Plays the row at index. The playlist cursor moves even when the service is missing, but the
     * track is only started if the adapter returns an item and a service reference exists.
     * recyclerView must already be set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            audio = (AudioItem)adapter.getItem(index);
        }
        if (audio != null) {
            if (audioService != null) {
                // The service gets this playlist and the PLAY intent carries the index, so the
                // service plays this row even if it held another playlist before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Dropping the cached title view makes refreshPlaybackUi set the title again,
                // because it only sets it while this reference is null.
                trackTitleView = null;

                // Bind the service if we haven't done so yet
                if (!serviceBound) {
                    serviceBinding = true;
                    // The bind reuses the play intent; this branch is reached when a service
                    // reference is still held after a disconnect.
                    bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    // Just refresh the UI
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Updates title, time text and buttons, but only when the service is on this playlist. While
     * playing, the first progressUpdater run is posted one second later and keeps itself going.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is set only when the view reference is null, which happens on the
                    // first refresh, after playTrack and after onStop.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String posString = "0:00";
                if (pos != -1) {
                    posString = TimeFormatter.format(pos);
                }
                setTimeText(posString);

                if (audioService.isPlaying()) {
                    // Start updating display
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Update status
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager to
     * write it to the same JSON file that LOAD reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.action.SAVE", null, this,
                Radio246057_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246057_playlist.json");
        Radio246057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(String text) {
        // Keep the current title so it can be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only ringtone, notification or alarm.
     */
    private String soundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Lower-casing "Radio" and adding "_event" always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246057_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is obtained here, ahead of onStart, which registers the
        // three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246057_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated controls keep the id from their own layout rather than getting
            // a new one, so lookups such as R.id.music_controls depend on that layout.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // These four views must exist after the controls are inflated; a missing one makes
        // findViewById return null and setOnClickListener throw.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        // True when the track-info dialog was showing or a lookup was pending when state was
        // saved; it makes the playlist load skip the cache age below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring the item restarts its lookup when the progress dialog is prepared again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The intent's track only counts on a fresh create; after recreation it has already
            // been used.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from a notification or a recreation never autoplays track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON file, and
        // any other playlist is built from the resource arrays right here.
        if (!Radio246057_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246057_track_types, R.array.Radio246057_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload immediately when restoring track info, otherwise allow a day-old playlist
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.action.LOAD",
                        null, this, Radio246057_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                        "Radio246057_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio246057/radio_playlist_13";
                builder = builder.withResources(this, R.array.Radio246057_track_files, R.array.Radio246057_track_titles,
                        R.array.Radio246057_track_descriptions, R.array.Radio246057_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // The directly built playlist is ready at once, so the adapter is filled
                // immediately; the loaded path fills it from PlaylistManagerReceiver instead.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still working, the flags are computed afresh only on a first
            // create; after recreation they came from the saved state above.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246057_track_types,
                        R.array.Radio246057_track_files);
            }
            // A running expansion shows the spinner; its result arrives through
            // PlaylistManagerReceiver.
            if (Radio246057_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // The saved value is an enum name written by setShuffleMode; an unknown name makes
            // valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preferences file separate from the activity's getPreferences file; it stores
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        final String prefsName = "com.mivorio.dev516441.app867202.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position each time the screen leaves the foreground, so
        // restoreListPosition can return to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen; on return the
        // pending sound request continues only if the permission is now granted, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    checkStoragePermissionAndSet(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions treat write-settings as
        // granted, so the system screen is never shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having telephony.
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Called from the cache scan's background thread; an empty or null file name counts as not
        // available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Second permission step for setting a sound: records the pending type and index first,
     * because the rationale dialog and onRequestPermissionsResult run later and need them. The
     * type also serves as the permission request code, 1 ringtone, 2 notification, 3 alarm.
     */
    private void checkStoragePermissionAndSet(final int type, int index) {
        permissionRequestCode = type;
        permissionItemIndex = index;
        // Check whether the storage permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Explain the request first if the user has declined it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button asks for the permission with the stored code;
                // cancelling or tapping Cancel clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio246057.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // It hadn't been asked yet.  Ask now.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already granted
            switch (type) {
                // With the permission already held, the sound is set at once and the pending pair
                // is cleared below.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default: {
                    // Should never happen.
                }
                break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist, as judged by isSameAs; most UI updates and broadcasts are gated by it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * First permission step on devices that need it: records the request and offers the system
     * write-settings page for this package, whose result comes back to onActivityResult with code
     * 50.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        permissionRequestCode = type;
        permissionItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, so each listener tells them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String text) {
        // Null or empty messages show nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The spinner needs the refresh menu item; until the menu exists the request is stored in
     * progressPending.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the stored request even when there is no menu item, so a later menu build does
        // not restart the spinner.
        progressPending = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another playlist counts as not playing here, so exactly one of play
        // and pause is visible and play shows whenever this playlist is not active.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();

        }
    }

    /**
     * Builds the long-press menu for a valid row. Each entry stores the row position as its item
     * id and an action code as its group id; Menu.FIRST is 1, so ringtone is group 1, notification
     * 2, alarm 3, share 4, track info 6, download 11, add to cache 12, cancel download 13 and
     * remove from cache 19.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the ringtone option.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST + 0, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for downloadable items while the cache service is bound; a
            // file already cached offers removal, a queued or running download offers cancel,
            // anything else offers download or add to cache.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the row position set by onCreateContextMenu; -1 goes straight to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound requests check write-settings first; only once that is granted does
                    // the storage permission check run, and both paths end in setItemAsSound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // An empty description falls back to a listening-to text naming
                                // the app.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The track-info lookup starts when the progress dialog is prepared,
                            // so the item must be stored before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Download-and-play applies to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The PLAY intent is wrapped in a PendingIntent given to the cache
                            // download, so playback of this row starts when it is handed on.
                            // Separate RequestCodes.next values keep the play and playlist-load
                            // PendingIntents apart.
                            int code = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio246057_PlaylistManager.getActionPrefix());
                            // If the title isn't valid, don't set it in the extra.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                            }
                            // The PLAY intent also carries a PendingIntent that reloads this
                            // playlist's JSON file, along with the manager's action prefix and the
                            // playlist id.
                            Intent loadIntent = Radio246057_PlaylistManager.createLoadIntent(this, "Radio246057_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, code,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with the autoplay flag and
                                // PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Let the AudioCacheService do the requesting
                                    Intent autoplayRequestIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    autoplayRequestIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                    autoplayRequestIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                    autoplayRequestIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(autoplayRequestIntent);
                                }
                                String eventName = getEventName();
                                String activityName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Add to cache uses the same download route without autoplay: an
                            // intent when the cache service is unbound, the queue when it is
                            // bound.
                            if (audioCacheService == null) {
                                // Use the cache service
                                Intent requestIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                requestIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                requestIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                startService(requestIntent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the row is
                // playable; the intents carry no index, so they affect whatever the service is
                // playing.
                case 16: {
                    // Pause
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;
                }
                case 17: {
                    // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                }
                // Resets the saved playback position of the row to 0. On the service's playlist
                // the player is reset too; on another playlist only the cache progress changes,
                // which needs the cache service. The rows are redrawn when anything changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Use the cache service
                            if (audioCacheService == null) {
                                Intent clearIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                startService(clearIntent);
                            } else {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default: {
                    // Unknown groups are passed to the superclass, which decides the return value.
                    result = super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * and a URI give "Song (A, 1999)" followed by a space and the URI, then wrapped in the
     * listening_to string. Without a title only the URI is used; with neither, listening_to gets
     * an empty string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;
                if (item.hasUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                result = item.uri;
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    private boolean isNewHtml(String html) {
        // False for null and for the URI held in lastBadHtml.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // Nothing being retrieved right now
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog work is posted to the main-thread handler, so this method can be called from
            // any thread.
            handler.post(new Runnable() {
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String title;
                    String shoutcastInfo;

                    // The == test matches only the very instance that ShoutcastInfo.empty returns;
                    // a null or empty result shows the item's title alone and hides the Shoutcast
                    // section.
                    if ((shoutcast == null) || (shoutcast == ShoutcastInfo.empty())) {
                        title = item.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            // Two line separators leave a blank line between the item title and
                            // the stream's song title.
                            title = item.title + separator + separator + shoutcast.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String statusInfo = getString(shoutcast.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        StringBuilder builder = new StringBuilder();
                        builder.append(statusInfo)
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                        shoutcast.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        shoutcastInfo = builder.toString();
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the dialog, unlike a restored one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, which may be a different
     * instance, and saves it so currentPlayMode prefers it on later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, followed by the current item's URI; without a service track the
                // playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // An empty text falls back to naming the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items return false, so the superclass also receives them.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat items are passed to the superclass instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.refresh: {
                // Saving the position first lets the adapter refresh after the reload scroll back
                // to it.
                saveListState();
                reloadPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                result = false;
            }
        }
        // Unhandled items fall through to the superclass.
        return result ? result : super.onOptionsItemSelected(item);
    }


    /**
     * Repeat goes to the service through setRepeatMode, while shuffle in setShuffleMode is set on
     * the service's playlist; the mode is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown in the action bar with its own icon when sharing is on, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. The guard
     * flags stop a second bind or registration while one is active; onStop resets them for the
     * next start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Marks the bind as in progress so a second onStart, or playTrack, does not bind again
            // before the connection arrives.
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // Set before the connection is made, so onStop unbinds even if onServiceConnected
            // never ran.
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh according to the current state
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, which
        // avoids a second write racing an ongoing one.
        if (playlistExpandable) {
            if (!Radio246057_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop data sync
        if (cacheTask != null) {
            // Cancelling with interruption stops the background scan at its next isCancelled
            // check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind still in progress is undone as well, since bindService registered the connection
        // already.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkController != null) {
            blinkController.stop();
        }

        // Cached views are dropped so later lookups fetch them again; the Stopped and position
        // handlers rely on that.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service is on this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if we aren't currently playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already counts as playing for the buttons, and the time text is
                    // reset to 0:00 for the new track.
                    case Preparing: {
                        // Show the track title if the media player is being reused
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi also starts the once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        // A paused player shows the play button and a blinking time text.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // onStop clears seekBar, so this and the position updates look it up again.
                    case Stopped: {
                        // A stopped player resets the seek bar and time text and shows play.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear the title unless it already shows the "no track" text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            String emptyText = "";
                            setTrackTitle(emptyText);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row can show the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; while the service is stopped any other
                // text is replaced by an empty title, unless the title already reads no_track.
                if ((title == null || (title.length() == 0))) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Clear the title if playback has stopped
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // Only the no_track text survives a stopped service.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title until the next title update.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's records for every playlist item in line with
     * files on disk and with what the service is playing. It reads the activity through the radio
     * field, set before execute, and returns a Boolean telling onPostExecute whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio246057 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // Cache and auto-download settings are read once per pass, so a change during the
                // scan takes effect on the next pass.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // Computed once for the whole pass; the per-item isCancelled check lets onStop
                    // end the scan early.
                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrack = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();

                    // Scan the items to see if we need to update the cache
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Marks the row the service is playing; against AudioItem.empty no item is
                        // expected to match, so all items are treated as not current.
                        boolean isCurrentItem = item.matches(currentTrack);
                        if (radio.audioCacheService.isItemReady(uri)) {
                            CacheItem cached = radio.audioCacheService.getCacheItem(uri);
                            // An item marked available loses that mark when caching is off or its
                            // file is missing.
                            if (cached.available) {
                                if (!(cacheEnabled && radio.isCachedFileAvailable(cached.fileName))) {
                                    radio.audioCacheService.setItemAvailable(uri, false);
                                    updated = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // Determine if the file is already available
                                if (cacheEnabled && radio.isCachedFileAvailable(cached.fileName)) {
                                    radio.audioCacheService.setItemAvailable(uri, true);
                                } else {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // Handle autodownloads and items that are no longer playing
                            CacheItem.CacheState state = cached.state;
                            // With auto-download on, queued downloadable items that are not live
                            // streams are handed to the download queue.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // Items still marked playing or streaming that the service no
                                // longer plays are set to STOPPED.
                                if (!isPlaylistPlaying || !isCurrentItem) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current item takes its state from the service: streaming or playing
                        // while playing, paused when paused; a stopped service leaves it
                        // unchanged.
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheItem.CacheState currentState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    currentState = CacheItem.CacheState.STREAMING;
                                } else {
                                    currentState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (radio.audioService.isPaused()) {
                                currentState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            radio.audioCacheService.setItemState(uri, currentState);
                            updated = true;
                        }
                    }
                } else {
                    // No audio service
                    int size = radio.playlist.size();

                    // Scan the items to see if we need to update the cache
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (radio.audioCacheService.isItemReady(uri)) {
                            CacheItem cached = radio.audioCacheService.getCacheItem(uri);
                            if (cached.available) {
                                // If we don't currently have the cached file, then
                                // mark item as unavailable.
                                if (cacheEnabled && radio.isCachedFileAvailable(cached.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemAvailable(uri, false);
                            } else {
                                // Only records in the DOWNLOADED state need reconciling here.
                                if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Determine if the file is already available
                                if (cacheEnabled && radio.isCachedFileAvailable(cached.fileName)) {
                                    radio.audioCacheService.setItemAvailable(uri, true);
                                } else {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the adapter is redrawn only after a pass that changed at
            // least one record.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as track info in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise it is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from checkStoragePermissionAndSet; a grant sets
        // the sound for the stored row, a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Sets the row's audio as ringtone, notification or alarm sound through SetRingtoneService.
     * Checked in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; each failure shows its own toast. The folder goes along so the
     * service can find the audio.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // A fresh view is inflated each time the dialog is created, and
                // onSaveInstanceState later reads its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so it is not
                                // considered showing on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs each time a managed dialog is shown, so it refills the track info from the fields
        // every time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Each section pairs a heading, a divider line and a text; the title always shows,
                // with a placeholder when empty, while the other sections are hidden when their
                // text is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null) {
                        String title = this.trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        infoView.setText(title);
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // scroll view has been laid out; only the description section restores
                            // it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GET_TRACK_INFO:
                // The lookup starts from here, so it runs each time the progress dialog is
                // prepared while pendingItem is set.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // Only query the stream if it hasn't already failed
                        if (isNewHtml(item.uri)) {
                            // Live streams are queried through StreamInfoTask with the item's URI;
                            // a URI equal to lastBadHtml goes straight to showTrackInfo with an
                            // empty result.
                            pendingItem = item;
                            Radio246057$15 callback = new Radio246057$15(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        final Radio246057$16 callback = new Radio246057$16(this, item);
                        // Assets are opened under the playlist's folder, or the default folder
                        // when there is no playlist. Example: folder
                        // "Radio246057/radio_playlist_13" and URI "track.mp3" open
                        // "Radio246057/radio_playlist_13/track.mp3"; an empty folder opens the URI
                        // as it is.
                        if (item.isAsset()) {
                            // Asset request
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio246057/radio_playlist_13";
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio246057$17(this, item));
                                }
                            }
                        } else {
                            // Any other item is looked up over HTTP with its URI.
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            metadataTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up
                    if (handler != null) {
                        // With no item to look up, a runnable built from this activity is posted
                        // to the handler.
                        handler.post(new Radio246057$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the superclass
        // tears the activity down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service is on this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from currentPlayMode, so a saved mode wins over the playlist's
                // own field.
                Playlist.ShuffleMode mode = currentPlayMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // counts as OFF and the next mode is still saved and sent to the service.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The time view is looked up once and then reused.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int automaticColor) {
        // -1 means no custom colour; the controls keep their background and only the icon colours
        // are updated.
        if (customColor != -1) {
            toolbarColor = customColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(automaticColor);
    }

    private void applyToolbarTheme(int defaultColor) {
        // With -1 the icon colour comes from the primary colour of the toolbar theme; if the
        // attribute does not resolve, the previous colour stays.
        if (defaultColor == -1) {
            int toolbarStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                toolbarIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarStyleId));
            }
        } else {
            toolbarIconColor = defaultColor;
        }
        toolbarTint = toolbarIconColor;
        // The tint falls back to the icon colour and is replaced by the theme's secondary colour
        // when the toolbar theme resolves.
        int toolbarStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarStyleId), toolbarIconColor);
        }

        // The icon colour is applied to play, pause, stop, the title and the time text; missing
        // views are skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
