/*
 * Runs a radio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for downloads. It listens for their local broadcasts and keeps a RecyclerView of tracks, the
 * play, pause and stop controls, a seek bar and the time text in step with them. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Radio246065_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap it in
 * and hand it to the service. Bindings and receivers are set up in onStart and torn down in
 * onStop, so service references are usable only between those calls. Track context menus lead to
 * ringtone setting behind write-settings and storage-permission flows, sharing, a track-info
 * dialog filled by background tasks, and cache download, cancel and remove actions.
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
 * The activity is its own click, item-click and context-menu listener, and the adapter built in
 * setupList receives it for all three roles.
 */
public class Radio246065 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Marks permissionRequestCode and pendingRingtoneType as empty when no ringtone action is
     * waiting on a permission.
     */
    private static final int PENDING_ACTION_NONE = -1;

    /**
     * Context menu group ids; the item id of each entry carries the playlist row. The first three
     * values equal the PERMISSION_REQUEST_CODE constants, so a menu type used as a permission
     * request code comes back to the matching case, e.g. CONTEXT_MENU_ALARM_SOUND 3 returns as
     * PERMISSION_REQUEST_CODE_SET_ALARM_SOUND 3.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_STORAGE = 19;

    /**
     * Managed dialog ids: GETTING_TRACK_INFO shows a progress dialog whose onPrepareDialog starts
     * the fetch, and the fetch result opens TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;

    /**
     * -1 means unset; onCreate replaces it with AppInfo.getAppId, and the value is later passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;
    private int toolbarSwatchColor;
    /**
     * Pending ringtone action: permissionRequestCode holds the context menu type and
     * pendingRingtoneType holds the playlist row. Both return to PENDING_ACTION_NONE once the
     * action runs or is declined.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * serviceBound turns true on connection; bindRequested turns true when bindService is called,
     * which stops onStart from binding twice before the connection arrives. Either flag makes
     * onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * On connect the activity and the service settle on one playlist, then any pending auto-play
     * runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the cast assumes the bound service is
            // an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once; it returns early unless the service is on
            // this playlist.
            updatePlaybackUi();

            // A paused player's time display blinks.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds the same playlist, the activity adopts the
                // service's object so both share one current index and state. A missing or empty
                // service playlist is replaced by this one, and a different non-empty playlist is
                // left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playNow = playlist.isSameAs(servicePlaylist);
                    if (playNow) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Parsed as stopped OR (paused AND a different playlist). Example: a service
                // paused on this same playlist gives false, so a pending start does not restart
                // it; paused on another playlist gives true.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // autoPlayTrack takes priority over startPlayPending, and both flags are cleared
                // whether or not playback starts, so each request is tried once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    startPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService field is set to null in onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once the cache service is connected it is pointed at its data files and a CacheSyncTask
        // reconciles the playlist's cache entries in the background.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile and requestLoad are called before the sync task starts, so the task works
            // against the cache files the service was just told to use.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio246065_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference, so it must be set
            // before execute.
            cacheTask.activity = Radio246065.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Receivers are registered with this manager in onStart and unregistered and nulled in onStop;
     * a null field means not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick flips the time text's visibility; titleVisible starts false, so the first tick
     * hides it. Started when paused, stopped on preparing, playing and stopped states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private static boolean firstRun = true;
    private TextView timeCurrentView;
    private boolean titleVisible = false;
    /**
     * Created on the activity's thread, so posted runnables for dialogs and toasts run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * seekBar, trackTitleView and the buttons are looked up lazily and cached; onStop nulls
     * seekBar and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Polls the service position once a second. Each run reposts itself only while isPlaying is
     * true, so the loop ends on its own at pause or stop and is restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            int position;
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                position = audioService.getPosition();
                // -1 means the service reports no position; the seek bar then gets -1 and the time
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            // Without a seek bar only the time text is updated, and the loop reposts on
            // timeCurrentView instead.
            position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Starting colors, replaced by applyToolbarColors with colors from the toolbar theme or a
     * swatch.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * Feature switches for the context menu and the toolbar share button; onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOnToolbar = true;
    /**
     * startPlayPending asks for track 0 to play once both service and playlist exist; it is set
     * only on a fresh launch that did not come from a notification.
     */
    private boolean startPlayPending;
    private boolean retainingInstance;
    /**
     * May be replaced by the service's equal playlist on connect or by one loaded by the playlist
     * manager, and can be null until loading finishes.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe tracks the playlist manager must load or expand; then
     * the refresh item stays in the menu and the playlist is saved in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PendingTaskHolder loadingTask;
    /**
     * A live-stream uri equal to this value skips the stream-info fetch; the value is saved and
     * restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track-info state shown by the dialog; all of it goes into saved instance state so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only between the request and showTrackInfo, a
     * failed asset open or a cancel.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Last text put in the title view, saved so it can be restored after recreation.
     */
    private String statusText;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra on a fresh launch, -1 when none; consumed once.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;
    /**
     * refreshItem is the menu's refresh entry when refreshNeeded keeps it; progressActive
     * remembers a progress request made before the menu existed.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    private boolean progressActive;

    /**
     * Only the write-settings result is acted on here: if the grant is now in place, the stored
     * ringtone action resumes with its menu type and row; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_PERMISSION:
                if (canWriteSettings()) {
                    // Both fields must still be set, as requestWriteSettings leaves them, or there
                    // is nothing to resume.
                    if (permissionRequestCode != PENDING_ACTION_NONE && pendingRingtoneType != PENDING_ACTION_NONE) {
                        setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = PENDING_ACTION_NONE;
                    pendingRingtoneType = PENDING_ACTION_NONE;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Transport actions go to the service as intents through
     * startService, while prev and next only move the local index when the service is playing some
     * other playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so the TRACK_INDEX
                // extra refers to its items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist it changes tracks itself; otherwise only the
            // highlighted index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Two-state toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
            // SEQUENTIAL.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for every handled group, even when a guard such as a missing playlist or
     * unbound service makes the action do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items carry the playlist position as item id and the action as group id, as added in
        // onCreateContextMenu. -1 is no position and goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The item is stored before showDialog, because onPrepareDialog reads trackInfoItem to
            // pick and start the fetch.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm entries share one flow: write-settings access
            // first, then the storage permission, then setRingtone.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String trackText = buildTrackText(trackItem);
                            // buildTrackText wraps its result in the listening_to format; the
                            // app-name text is used only if that result is empty.
                            String shareText = trackText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : trackText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Download entries act only on downloadable items that are not live streams;
                    // any other item leaves the case with no action.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since with flags 0 an intent differing only in extras under the same
                        // code would return the existing PendingIntent.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246065_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }

                        // A PendingIntent that loads the saved playlist file is embedded in the
                        // play intent as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio246065_PlaylistManager.createLoadIntent(this, "Radio246065_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The wrapped play intent becomes the autoplay action of the download.
                        // With the cache bound, download(uri, false, true, pendingIntent) is
                        // called; unbound, a DOWNLOAD intent carries the same uri, AUTOPLAY true
                        // and the PendingIntent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Unbound, the request goes out as a DOWNLOAD intent with AUTOPLAY false;
                        // bound, the uri is queued directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Play and resume both go to playTrack, which sets the current index and sends the
            // play action for that row.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop apply only when the chosen row is the current item of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the service's current track the player is reset and stored progress
                    // zeroed; for any other row only the cache's progress is zeroed, and only when
                    // the cache is bound. The list redraws only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_REMOVE_FROM_STORAGE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Same bound-or-intent split as downloading: a DELETE intent when unbound,
                        // removeCachedFile when bound.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.removeCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores track-info and menu state, then picks the playlist
     * source: a load the manager is already running, a new LOAD request, or a direct build from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio246065_activity_title);

        // The controls come from a ViewStub filled with radio_controls; it is inflated before the
        // buttons are looked up below.
        ViewStub criteriaStub = (ViewStub) findViewById(R.id.music_controls);
        if (criteriaStub != null) {
            criteriaStub.setLayoutResource(R.layout.radio_controls);
            criteriaStub.setInflatedId(-1); // no id for criteria view
            if (criteriaStub.inflate() == null) {
                criteriaStub.setVisibility(View.GONE);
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
        // These four ids are not null-checked, so each must exist in the inflated layout.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        boolean trackInfoActive = false;
        // A restored trackInfoItem means a fetch was under way, so trackInfoActive turns true and
        // a later LOAD uses a zero max age.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText, so the restored value is stored back
            // unchanged.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh create; after recreation the request
            // has already been used.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true, so track 0 plays once the service
        // connects if it is stopped; a launch with fromNotification true, or any recreation, gives
        // false.
        startPlayPending = savedInstanceState == null && !fromNotification;

        // If a load is already running no second request is sent. On a fresh create refreshNeeded
        // follows whether the resources have tracks, and an expand in progress shows the refresh
        // progress.
        if (Radio246065_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246065_track_types, R.array.Radio246065_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio246065_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        } else {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246065_track_types, R.array.Radio246065_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day; the age drops to 0 when track info was showing or being
                // fetched.
                long maxCacheAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                intent = new Intent("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.action.LOAD", null, this, Radio246065_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246065_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
                startService(intent);
            } else {
                // The non-expandable playlist is built synchronously from the folder and resource
                // arrays with the saved shuffle mode, repeat OFF and the class name as id, and is
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246065/radio_playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio246065_track_files, R.array.Radio246065_track_titles, R.array.Radio246065_track_descriptions, R.array.Radio246065_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                setupList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled or their work started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, which
                                // onPrepareDialog and onSaveInstanceState read.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request creates a fresh one; with no task the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar with its icon when shareOnToolbar is set, and
     * removed otherwise. The refresh item is kept only when refreshNeeded, and a progress request
     * made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnToolbar) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected reads back. Example: long-pressing row 4 adds entries such as
     * (CONTEXT_MENU_SHARE, 4).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                AudioItem item = playlist.getItem(itemPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_MENU_TRACK_INFO, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // Ringtone is offered only where hasTelephony reports a phone radio.
                    if (hasTelephony()) {
                        menu.add(CONTEXT_MENU_RINGTONE, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
                }
                // Cache entries need a downloadable item and a bound cache service. One branch
                // applies: a cached file offers removal, a queued or downloading item offers
                // cancel, anything else offers download-and-play and plain download.
                if (item != null && item.isDownloadable() && cacheService != null) {
                    CacheItem.CacheState state = cacheService.getCacheItem(item.uri).state;
                    if (cacheService.hasCachedFile(item.uri)) {
                        menu.add(CONTEXT_MENU_REMOVE_FROM_STORAGE, itemPosition, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
                    } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, itemPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, itemPosition, Menu.NONE, R.string.audio_context_menu_download);
                        menu.add(CONTEXT_MENU_DOWNLOAD, itemPosition, Menu.NONE, R.string.audio_context_menu_add_to_cache);
                    }
                }
            }
        }
    }

    /**
     * Repeats the banner setup from onCreate after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for ids handled here; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service: its now-playing text unless it equals the
                // no_track string, then the current item's uri. Without a service track the
                // playlist's current item goes through buildTrackText, and an empty result falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = buildTrackText(trackItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            // This entry answers with the no_current_track toast in every state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand request, so setupList can scroll
                // back to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the platform restores it after
     * recreation. For TRACK_INFO it fills the view; for GETTING_TRACK_INFO it starts the fetch
     * that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled once the dialog has been closed or if its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title always shows, with a placeholder when empty; artist, album, year,
                    // stream status and description each show heading, divider and text only when
                    // non-empty and are GONE otherwise.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                // Without an item no fetch starts; a toast is posted instead.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Radio246065_UnableToGetTrackInfoToast(this));
                    }
                    return;
                }

                // Live streams fetch stream info unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask.DownloadCallback streamCallback = new Radio246065_TrackResultCallback(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    return;
                }

                trackInfoItem = audioItem;
                TrackInfoTask.Callback metadataCallback = new Radio246065_TrackInfoCallback(this, audioItem);
                // Assets are read through an AssetFileDescriptor, other items over HTTP by uri.
                // Example: folder Radio246065/radio_playlist_20 with uri song.mp3 opens
                // Radio246065/radio_playlist_20/song.mp3; a null or empty folder opens song.mp3.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String audioItemName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio246065/radio_playlist_20";
                        String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + audioItemName : audioItemName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                    } catch (IOException e) {
                        // On failure the fetch fields are cleared and the progress dialog is
                        // replaced by the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio246065_ShowEmptyTrackInfoTask(this, audioItem));
                        }
                    }
                    return;
                }
                HttpInfoTask httpInfoTask = new HttpInfoTask(metadataCallback);
                trackInfoTask = httpInfoTask;
                httpInfoTask.execute(new String[]{audioItem.uri});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request made by setRingtoneWithPermission; the request code
     * is the context menu type, and pendingRingtoneType still holds the row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                // The permission is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                // The permission is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                // The permission is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Not one of our requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Always reset pending parameters
        permissionRequestCode = PENDING_ACTION_NONE;
        pendingRingtoneType = PENDING_ACTION_NONE;
    }

    /**
     * Refreshes ads when the activity returns from being stopped, only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending info item, track-info text, dialog scroll,
     * refresh state and title. The scroll offset is written only while the dialog shows; otherwise
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start does
     * not do it twice; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        IntentFilter filter;

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the same player-type value 3 used in
            // every play request.
            intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls now if the service is already connected; otherwise onServiceConnected
        // does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops blinking. Nulling trackTitleView
     * and seekBar makes them be looked up again, and the null title view also lets
     * updatePlaybackUi rewrite the title after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio246065_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressActive.
        hideRefresh();
    }

    /**
     * swatchColor -1 means no swatch: the control bar keeps its background, but the toolbar color
     * is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout criteria = (LinearLayout) findViewById(R.id.music_controls);
            if (criteria != null) {
                criteria.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout whose ids this class looks up throughout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * restores the scroll position and runs any pending auto-play. Together with
     * onServiceConnected this covers both orders in which service and playlist can arrive.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246065);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playNow = playlist.isSameAs(audioService.getPlaylist());
                // A pending start plays only when the service is stopped, or paused on a different
                // playlist, and is dropped otherwise. The flags are cleared either way, so each
                // request is used at most once.
                if (audioService.isStopped() || audioService.isPaused() && !playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayPending = false;
            } else if (startPlayPending) {
                boolean playNow = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playNow) {
                    playTrack(0);
                }
                startPlayPending = false;
            }
        }
    }

    /**
     * tint -1 takes the text color from the toolbar theme's primary color, and if that theme
     * attribute resolves to 0 the previous textColor stays. toolbarTint becomes the theme's
     * secondary color with textColor as fallback. textColor tints the play, pause and stop icons
     * with SRC_IN and colors the title and time text.
     */
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themed = ThemeUtils.resolveTheme(this, themeResId);
                textColor = ThemeUtils.getPrimaryColor(themed);
            }
        } else {
            textColor = tint;
        }
        toolbarTint = textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themed = ThemeUtils.resolveTheme(this, themeResId);
            toolbarTint = ThemeUtils.getSecondaryColor(themed, textColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Lower-cases the fixed type and appends a suffix, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * With a title: the title, then whichever of album, artist and year exist in parentheses
     * joined by commas, then a space and the uri if any. Example: title Song, artist Band, year
     * 1999, no album gives Song (Band, 1999) plus the uri. Without a title the uri alone is used,
     * or empty. The result is always wrapped in listening_to.
     */
    private String buildTrackText(AudioItem trackItem) {
        boolean hasTitle;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String trackText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            int title_length = trackTitle != null ? trackTitle.length() : 0;
            hasTitle = title_length > 0;
            if (hasTitle) {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;
                int album_length = trackAlbum != null ? trackAlbum.length() : 0;
                hasAlbum = album_length > 0;
                int artist_length = trackArtist != null ? trackArtist.length() : 0;
                hasArtist = artist_length > 0;
                int year_length = trackYear != null ? trackYear.length() : 0;
                hasYear = year_length > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = trackTitle + " (";
                    if (hasAlbum) {
                        trackText = trackText + trackAlbum;
                        if (hasArtist) {
                            trackText = trackText + ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackText = trackText + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackText = trackText + trackArtist;
                        if (hasYear) {
                            trackText = trackText + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackText = trackText + trackYear;
                    }
                    trackText += ")";
                } else {
                    trackText = trackTitle;
                }
                if (trackItem.hasUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.uri;
                }
            } else {
                String trackPath = trackItem.uri;
                int trackPath_length = trackPath != null ? trackPath.length() : 0;
                hasTitle = trackPath_length > 0;
                if (hasTitle) {
                    trackText = trackItem.uri;
                } else {
                    trackText = "";
                }
            }
        }
        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for a null or empty name or an unbound cache; otherwise checks that the file at the
     * cache's path for that name exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * False for null or for the value stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same as this one; most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the pending action, then asks the user. OK opens the system write-settings screen for
     * this package and the answer returns through onActivityResult; Cancel, any other button or
     * dismissal clears the pending action.
     */
    private void requestWriteSettings(final int contextMenuType, final int itemPosition) {
        permissionRequestCode = contextMenuType;
        pendingRingtoneType = itemPosition;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = PENDING_ACTION_NONE;
                        pendingRingtoneType = PENDING_ACTION_NONE;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = PENDING_ACTION_NONE;
                pendingRingtoneType = PENDING_ACTION_NONE;

            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second gate after write settings: the storage permission. If missing, it is requested, after
     * a rationale dialog when the platform asks for one, and the pending fields stay set for
     * onRequestPermissionsResult. If granted, the menu type picks the RingtoneManager type and the
     * fields reset.
     */
    private void setRingtoneWithPermission(int contextMenuType, final int itemPosition) {
        permissionRequestCode = contextMenuType;
        pendingRingtoneType = itemPosition;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // If we don't have the permission, request it
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is the menu type, so the result
                                // arrives under the matching PERMISSION_REQUEST_CODE case.
                                ActivityCompat.requestPermissions(Radio246065.this, new String[]{permission}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = PENDING_ACTION_NONE;
                                pendingRingtoneType = PENDING_ACTION_NONE;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = PENDING_ACTION_NONE;
                        pendingRingtoneType = PENDING_ACTION_NONE;

                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio246065.this, new String[]{permission}, contextMenuType);
            }
            return;
        }
        switch (contextMenuType) {
            case CONTEXT_MENU_RINGTONE:
                setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Always reset permission parameters
        permissionRequestCode = PENDING_ACTION_NONE;
        pendingRingtoneType = PENDING_ACTION_NONE;
    }

    /**
     * Checks run in order and each failure shows a toast and stops: external storage mounted,
     * playlist present, valid row with an item, not a live stream, and a phone radio when the type
     * is ringtone. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (!hasExternalStorage) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemPosition)) {
            item = playlist.getItem(itemPosition);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasTelephony = hasTelephony();
        // Example: on a device without telephony TYPE_NOTIFICATION passes and TYPE_RINGTONE is
        // refused.
        boolean canSetRingtone = hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE;
        if (!canSetRingtone) {
            int messageId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which can
     * differ, then stores its name as PLAYLIST_MODE with commit, which writes synchronously. A
     * null or empty message, as from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service goes through setRepeatMode, the local playlist gets the
     * field, and the name is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Caches the time view on first use and does nothing if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Records the text in statusText even when no view is found, so onSaveInstanceState still has
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the local current index, then, if the adapter has an item at that row and the service
     * is bound, gives the service this playlist and sends a play intent for the row. Clearing
     * trackTitleView makes the next updatePlaybackUi rewrite the title.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(itemPosition) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemPosition);
            startService(playIntent);
            trackTitleView = null;

            // If the connection has not arrived, the play intent also serves as the bind intent;
            // otherwise the controls refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Points the service at the new playlist, keeping the current track when it is the same list
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index carry-over runs only when the service holds a playlist that differs
                // from the activity's but is the same list as newPlaylist; any other list makes
                // the method return and leaves the service untouched. When it equals the
                // activity's playlist, only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if its item still matches the service's
                    // current item; otherwise that item is looked up in newPlaylist by item, then
                    // by uri. Example: the current item now at row 5 sets newPlaylist to 5; not
                    // found gives -1 and the index is left as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Fall back to matching by path
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before the service switches
                // to it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the button code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showRefresh() {
        // Without the menu item yet, remember to show the progress once it exists
        progressActive = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Clears the fetch state at once and posts the dialog work to the handler, so it runs on the
     * main thread.
     */
    void showTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem item = trackItem;
        final ShoutcastInfo info = shoutcastInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // GETTING_TRACK_INFO request re-creates and re-prepares it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    String text;
                    String format;
                    // Stream info counts only when non-null and not the ShoutcastInfo.empty()
                    // object, compared by reference. The title then gets a blank line and the
                    // stream's song title if present, and the status text lists online state,
                    // current and unique listeners, peak, maximum and bitrate. Artist, album and
                    // year are blanked.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        text = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        format = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        format += newLine;
                        format += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        format += newLine;
                        format += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        format += newLine;
                        format += getString(R.string.metadata_max_listeners, info.maxListeners);
                        format += newLine;
                        format += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        text = item.title;
                        format = "";
                    }
                    trackInfoTitle = text;
                    trackInfoShoutcast = format;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of play or pause: pause only when show is true and the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Does nothing unless the bound service is on this playlist. The title is written only while
     * trackTitleView is null, after onStop or playTrack cleared it, and the progress loop starts
     * only while playing.
     */
    void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        int position;

        // Without a track the time shows 0:00, yet the buttons still follow isPlaying.
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246065_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, apart from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; without one the local playlist's mode is used, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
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
     * Scrolls to the row saved by saveListPosition, or row 0 when none is stored.
     */
    void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state and current index, in the activity's own preferences.
     */
    void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE request
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.action.SAVE", null, this, Radio246065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246065_playlist.json");
        Radio246065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers a fresh expander-built playlist with the manager, then asks it to expand from the
     * four resource arrays into the playlist file and save afterwards. The refresh progress stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246065_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246065/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio246065_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246065_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246065_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246065_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246065_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246065_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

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
     * Follows the playlist manager: a loaded or expanded playlist replaces the current one, a
     * failed load triggers an expand, and an expand error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the old playlist, before it is replaced: true when
                // the service has no playlist or the same one.
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio246065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded playlists always get repeat OFF and the saved shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    setupList();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A service paused on this playlist makes the time text blink, as on connect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio246065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    setupList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
                    // constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus updateStatus = PlaylistStatus.valueOf(errorString);
                    switch (updateStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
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
     * Mirrors service broadcasts into the controls; every broadcast is ignored unless the service
     * is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Preparing and Playing show pause and stop blinking; Stopped resets to 0:00 and
                // shows play; Paused shows play and starts blinking. Stopping the blinker also
                // forces the time visible, since a tick may have left it hidden.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after each state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, any new text blanks the
                // title unless it currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error text replaces the title; a null message changes nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * the service's playback state on a background thread, then redraws the list if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields through
         * it.
         */
        Radio246065 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listUpdated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // serviceItem is the service's current item only when the service is on this
                    // playlist; otherwise AudioItem.empty() is used.
                    boolean matchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled every round, so the cancel in onStop ends it
                    // between items.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isCurrent = item.matches(serviceItem);
                        if (activity.cacheService.isItemReady(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            // An available entry becomes unavailable if caching is off or its file
                            // is gone. A downloaded but unavailable entry becomes available if the
                            // file exists, or returns to NONE otherwise.
                            if (cacheItem.available) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemAvailable(path, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemAvailable(path, true);
                                } else {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                }
                                listUpdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED items that are downloadable and not
                            // live streams are queued with the service again.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!matchesService || !isCurrent)) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current item of this playlist becomes STOPPED.
                                activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                listUpdated = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while playing, PAUSED
                        // while paused, and left alone in any other state.
                        if (matchesService && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(path, newState);
                            listUpdated = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback marks are
                    // not touched.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (activity.cacheService.isItemReady(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.available) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemAvailable(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemAvailable(path, true);
                                } else {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                }
                            }
                            listUpdated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return listUpdated;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread and redraws the list only if the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled() || !changed || activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
