/*
 * Shows a radio playlist as a scrolling list with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives a bound audio playback service and a bound audio cache service from
 * it. onCreate either builds the playlist straight from resource arrays or asks the playlist
 * manager service to load or expand it, and the manager's broadcasts later install the result.
 * onStart binds both services and registers local broadcast receivers, while onStop may save the
 * playlist, then cancels the cache sync task, unbinds and unregisters. Playback broadcasts update
 * the title, seek bar, elapsed time and play/pause buttons, but only while the service holds a
 * playlist that isSameAs this activity's own. Long-pressing a row offers track info, sharing,
 * ringtone, notification or alarm sounds behind permission dialogs, and cache downloads.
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
 * Registers itself as the click listener for the control buttons and as the adapter's row-click
 * and context-menu listener, so a row tap arrives in onItemClick(int) and a long press arrives in
 * onCreateContextMenu(ContextMenu, int), each with the row's playlist index.
 */
public class Radio266287 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and both share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int themeId = -1;
	/**
	 * Vertical scroll offset of the track-info dialog: onSaveInstanceState reads it from the live
	 * ScrollView, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it
	 * to 0 for freshly fetched info.
	 */
	int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo and read by onPrepareDialog; each is saved and restored with the
     * instance state, and a null or empty value hides its heading, divider and text in the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // Handler that interfaces with the UI.
	private final Handler mainHandler = new Handler();

    // Set while a non-configuration instance is being retained, cleared on pause
    private boolean retainingInstance;

    // Text currently shown as the track title
    private String statusText;

    // Indicate whether to show the track info dialog
    boolean showingTrackInfo;

    // The view used by the track info dialog
    private View trackInfoView;

    // Information about the track (if any) that needs track info retrieved
    AudioItem pendingAudioItem;

    // Background task that retrieves the track info
    TrackInfoTask infoTask;

    // Address compared against before stream info is requested again
    volatile String lastBadHtml;

    // Location of the scroller output
    protected RecyclerView recyclerView;

    // Manager used to position items in the recycler
    protected LinearLayoutManager layoutManager;

    // Playlist that was constructed by this activity
    private Playlist playlist;

    private TrackInfoLoader cacheSession;

    // Menu item that is a refresh item
    private MenuItem refreshMenuItem;

    // Indicate whether the refresh progress animation should start once
    // the refresh action is ready
    private boolean refreshProgressPending;

    // Indicate whether the refresh action is showing
    private boolean needRefreshAction;

    // Indicates if one of the permission requests is pending
    private int permissionRequestCode = -1;

    // Save the selected item index while a permission request processes
    private int ringtoneType = -1;

    // Save the type of player in use
    private PlayerType playerType = PlayerType.STREAM;

    // Allows toasts to be spawned
    private Toast toast = null;

    // Indicates if the playlist can be automatically expanded
    private boolean playlistExpandable;

    // The primary color of the theme
    private int textColor = -536870913;

    // The tinted color of the theme
    private int toolbarColor = -536870913;

    // Background color of the music controls
    private int controlsBackgroundColor;

    // Indicates if we are connected to the player service
	private boolean serviceBound = false;

    // Indicates if we are connecting to the player service
	private boolean serviceBinding = false;

    // Indicates whether the project is configured to allow ringtone sets
    private boolean ringtoneAllowed = true;

    // Indicates whether the project is configured to allow notification sound sets
    private boolean notificationAllowed = true;

    // Indicates whether the project is configured to allow alarm sound sets
    private boolean alarmAllowed = true;

    // Indicates whether the project is configured to allow sharing
    private boolean shareAllowed = true;

    // Indicates whether the project is configured to show the share item menu
    private boolean shareMenuEnabled = true;

    // Register to receive broadcasts
	private LocalBroadcastManager broadcastManager;

    // Receives information from the audio service
	private AudioServiceReceiver audioServiceReceiver;

    // Receives information from the set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Receives playlist-related broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    // Service used to play audio
    private AudioService audioService;

    // Service used to cache audio
	private AudioCacheService audioCacheService;

    // True while we are connected to the audio caching service
	private boolean cacheBound;

    private static boolean enabled = true;

    // Handle reachability for this activity
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    // Task that syncs the cache state with the playlist
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily with findViewById whenever null; onStop sets seekBar and trackTitleView
     * back to null, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Indicates whether the first track should start once the playlist is ready
    private boolean autoPlayPending;

    // Rotation of the display when the activity was created
    private int displayRotation = -1;

    // Track requested to play on start, or -1
    private int autoPlayIndex = -1;

    /**
     * Runs when the playback service binds: stores the service, refreshes the controls, then
     * reconciles playlists. If the service already holds a non-empty list that isSameAs ours, the
     * activity switches to the service's instance so both share one current index and state; if
     * the service holds nothing, it receives ours. Pending auto-play runs last, because it needs
     * both a playlist and a connected service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks below allow for this reference being null, so none of them assume the
            // cast produced a live service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused session of this playlist at connect time starts the elapsed-time blink, the
            // same cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the lists are the same but not the same instance, the adapter is
                    // rebound to the service's copy so the rows reflect the list the service
                    // advances.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this activity's list;
                    // a different non-empty list is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An index from the starting intent takes priority and is consumed once. Example:
                // AutoPlayTrack 2 with the service stopped calls playTrack(2); with the service
                // paused on this same list nothing plays, yet both flags are still cleared. The
                // return skips the track-0 branch below.
                if (autoPlayIndex >= 0) {
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Same rule for a fresh launch without an index: track 0 plays only when the
                // service is stopped or paused on another list. refreshAdapter applies the same
                // rule, so whichever of playlist-ready and service-connected comes last performs
                // the play.
                if (autoPlayPending) {
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: gives it two file names, then starts a CacheSyncTask that
     * reconciles cache records with this playlist in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file-name calls are made before the sync task starts, so the task runs only
            // after the cache service has been given them.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio266287_cache.dat");
            // A new task is made per connection because an AsyncTask can be executed only once;
            // activity is set before execute because doInBackground reads it straight away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio266287.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound here lets the next onStart bind again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // The following variables are used to manage the blink feature

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick swaps the elapsed-time view between VISIBLE and INVISIBLE; titleBlinkVisible
        // starts false, so the first tick hides it. INVISIBLE keeps its layout space, so the
        // surrounding controls do not shift.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Indicator that the title should be blinking
    private boolean titleBlinkVisible = false;

    // The following variables are used to handle Elapsed Time and Seek Bar progress events

    // TextView used to show the current player time
    private TextView timeCurrentView;

    // Task that updates the players progress and time
    private Runnable progressUpdater = new Runnable() {
        // Polls the service for the position and shows it on the seek bar and elapsed-time text,
        // then reposts itself after 1000 ms only while the service is playing, so the loop ends by
        // itself on pause or stop.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    // Rescheduling goes through whichever view exists, seek bar first, so the loop
                    // keeps running when the layout has no seek bar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setElapsedTime(TimeFormatter.format(position));
                    else
                        setElapsedTime("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // The following variables are used to handle events linked to the SET RINGTONE SERVICE

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
            }
		}
	}

    // The following variables are used to handle events linked to the AUDIO SERVICE

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns playback broadcasts into UI updates; everything is skipped unless the service's
         * playlist isSameAs ours, so playback started from another list never changes these
         * controls.
         */
        @Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is null or names no PlaybackState
                    // constant, so the sender must use the enum's names.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, and zeroes the progress before audio starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setElapsedTime("0:00");
                            break;
                        // Stopped resets progress and shows the play button; the title is blanked
                        // unless it already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updatePlayerUi, which also restarts the one-second
                        // progress poll.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts blinking the elapsed time;
                        // Preparing, Stopped and Playing all stop the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so per-row state in the adapter follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes the no_track string. While the service is
                    // stopped, real text is replaced by an empty title unless no_track is showing;
                    // for example, statusText Song A plus incoming Song B while stopped shows an
                    // empty title.
                    String name = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                    if (name == null || name.length() == 0) {
                        name = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                name = "";
                            }
                        }
                    }
                    setTrackTitle(name);
                } else if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
		}
	}

    // The following variables are used to handle events linked to the AUDIO CACHE SERVICE

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    // The following variables are used to handle events linked to the PLAYLIST MANAGER

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's
         * list, a failed load falls back to expanding, and an expansion error hides the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterward it would compare against
                // the new list. True when the service has no playlist or holds one that isSameAs
                // the old one, and it decides the explicit hand-over below.
                boolean isNowPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The loaded list always starts with repeat OFF and the shuffle mode from
                // preferences, whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist lastPlaylist = Radio266287_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the service may be handed the list, so the new instance
                    // already carries the service's current index and playback state.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    // The freshly loaded list is written back through the manager right away.
                    savePlaylistFile();
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for PLAYLIST_LOADED but without the save and UI refresh,
                // since the expand request built in expandPlaylist asks the manager to save after
                // expanding.
                boolean isNowPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist lastPlaylist = Radio266287_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when getLastPlaylist returned null.
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect, ending the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // The following variables are used to handle events linked to the PLAYLIST CONTROL BUTTONS (and/or SEEK BAR)

    @Override
    public void onClick(View view) {
        // Routes control taps by view id; every service action is a startService intent built from
        // the service's own action strings, and taps that need the service do nothing while it is
        // not bound.
        if (view != null) {
            int id = view.getId();
            // Play first makes this the service's playlist, then asks it to play the list's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                // With the service on this playlist, previous goes through the service; otherwise
                // only the local list's index moves and the rows redraw, so the next Play starts
                // from the new index.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors previous: when the service is not playing this list, the local list
                // advances with the MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts
                // as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    /**
     * The group id chosen in onCreateContextMenu picks the action and the item id carries the
     * row's playlist index. Known groups return true even when their flag or a null playlist makes
     * them do nothing; an item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. The
                // write-settings permission is checked first, and without it the system settings
                // screen is offered; storage permission comes next inside handleStoragePermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            handleWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            handleWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            handleWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                // Shares a text label for the row through ACTION_SEND; a missing playlist or item
                // shows a toast and no share intent is started.
                case 4:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String name = buildTrackLabel(audioItem);
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, AppInfo.getAppName(Radio266287.this, themeId));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(Radio266287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio266287.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null)
                            startActivity(share);
                    }
                    return true;
                case 6:
                    // This is the 'info' group
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Storing the item before showDialog(3) matters: onPrepareDialog reads
                            // pendingAudioItem to decide which info task to start, and posts a
                            // fallback when it is null.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download-and-play: builds a play intent for this row, wraps it in a
                // PendingIntent and hands it to the cache service so that service can start
                // playback itself. Live streams and items that are not downloadable are skipped
                // silently.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() code because
                            // PendingIntents differing only in extras otherwise count as the same
                            // one, and with flags 0 an existing match would keep its old extras.
                            int code = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String autoPlayTitle = item2.title;

                            Intent autoPlay = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null,
                                    Radio266287.this, AudioService.class);
                            autoPlay.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
                            autoPlay.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                autoPlay.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);

                            autoPlay.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio266287_PlaylistManager.getActionPrefix());

                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                                autoPlay.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", autoPlayTitle);

                            // A second PendingIntent, which loads the saved playlist file through
                            // the playlist manager, travels inside the play intent.
                            Intent load = Radio266287_PlaylistManager.buildLoadIntent(Radio266287.this, "Radio266287_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(Radio266287.this,
                                    RequestCodes.next(), load, 0);
                            autoPlay.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(Radio266287.this, code, autoPlay, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
                                    download.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Adds the track to the cache without playing it, either through the bound
                // service's queue or through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    return true;
                // Both groups play the row, exactly as a row tap does.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null) {
                        boolean isNowPlaying = false;
                        if (playlist != null) {
                            // Pausing acts only when this list is the service's list and
                            // playlist.isPlayable(itemId) is true for the selected row.
                            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                            isNowPlaying = isSameList && playlist.isPlayable(itemId);
                        }
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        boolean isNowPlaying = false;
                        if (playlist != null) {
                            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                            isNowPlaying = isSameList && playlist.isPlayable(itemId);
                        }
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Resets the row's saved progress to 0. If the row is the one the service plays
                // from this list, the player is reset first; the list redraws only when something
                // changed, so with no cache service and another row nothing happens.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying;
                        boolean refreshList = false;
                        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                        isNowPlaying = isSameList && playlist.isPlayable(itemId);
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file directly on a bound cache service, otherwise through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (audioCacheService == null) {
                                Intent remove = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                remove.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
                                startService(remove);
                            } else {
                                audioCacheService.removeCachedFile(item2.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and
     * its group id as the action selector that onContextItemSelected switches on. An invalid index
     * gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            // The info entry needs a real item; without one only a generic header is set.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when isNonGsmDevice is true, that is when there is
            // no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE.
            if (ringtoneAllowed && isNonGsmDevice()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache entries need a downloadable item and a bound cache service. A cached file
            // offers removal, a queued or downloading item offers cancel, and any other state
            // offers download-and-play plus add-to-cache.
            if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(audioItem.uri).state;
                if (audioCacheService.hasCachedFile(audioItem.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    // The following variables are used to handle events linked to on-screen-item-click-processing

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266287_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by handleWriteSettingsPermission.
        // If the permission is now granted, the saved group and row resume at the
        // storage-permission step; otherwise both are cleared so nothing resumes later.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && ringtoneType != -1) {
                    handleStoragePermission(permissionRequestCode, ringtoneType);
                }
            } else {
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The following variables are used to handle instance life-cycle processing

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores the saved state, then decides how the playlist is obtained:
        // loaded through the playlist manager when the resources define expandable tracks, built
        // at once otherwise, or left to a load already in progress.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio266287_activity_title);

        // With setInflatedId(View.NO_ID) the inflated controls keep the id from their own layout;
        // if nothing is inflated the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        // These four views are dereferenced without a null check, so the controls layout must
        // contain all of them.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }
        // True when the saved state shows the info dialog was open or an info fetch was pending;
        // either one makes the playlist load below skip the cached copy.
        boolean hasShoutcastData = false;
        // Restore the last state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasShoutcastData = showingTrackInfo;
            // The key spelling LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                hasShoutcastData = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also restores statusText, which the Stopped and now-playing
            // handlers compare against the no_track text.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we have extra information passed in
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's auto-play index is read only on a fresh start, so recreating the
            // activity does not replay the track.
            if (savedInstanceState == null)
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only on a fresh start that did not come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is not already loading, this screen starts the work itself; when it is,
        // only the flags are set, a running expansion shows the spinner, and the pending load
        // still reports through the broadcasts.
        if (!Radio266287_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Radio266287_track_types,
                    R.array.Radio266287_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item and are loaded from
                // Radio266287_playlist.json by the manager, which replies with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                needRefreshAction = true;
                // Set max age to zero to skip caching.
                long maxAgeMilliSeconds = 0;
                // If the last state was not showing track info and not getting track info,
                // try to use the cached data.
                if (!showingTrackInfo && !hasShoutcastData) {
                    // 24 * 60 * 60 * 1000 is 86400000, which fits in an int, so the product does
                    // not overflow before it is widened to long.
                    maxAgeMilliSeconds = 24 * 60 * 60 * 1000; // 24 hours
                }
                Intent load = new Intent("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.action.LOAD", null, this, Radio266287_PlaylistManager.class);
                load.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266287_playlist.json");
                load.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
                startService(load);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no manager round trip and no refresh item.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio266287/radio_playlist_0";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio266287_track_files,
                        R.array.Radio266287_track_titles,
                        R.array.Radio266287_track_descriptions,
                        R.array.Radio266287_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id here and in expandPlaylist, so both
                // builds produce lists with the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags restored above are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Radio266287_track_types,
                        R.array.Radio266287_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the playlist is being expanded, bring up the refresh progress
            if (Radio266287_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display and save the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // If no display is returned, displayRotation stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the text colour from the toolbar theme;
        // onToolbarSwatchReady calls it again with a supplied colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track info and dialog 3 is the spinner shown while it is
     * fetched; both are managed dialogs, so onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog and from forcing a fresh playlist load.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the running fetch and removes dialog 3, so
                        // the next request builds a new one; with no task running the cancel does
                        // nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * refreshMenuItem is assigned only here, which is why showRefreshAction has to defer until
     * this runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make the share action always visually present if it is enabled in properties.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now through refreshProgressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps the info task's onPostExecute from running against a destroyed
        // activity; the pending item and service reference are dropped too.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen has no jump to the current track; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio266287.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshAdapter restore it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise the base
            // class also sees them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's track: listening_to formatted with the now-playing
            // text, then a space and the item's uri. Without a service track it uses
            // buildTrackLabel on the list's current item, and when the text is still empty it
            // falls back to the app name.
            case R.id.share:
                String name = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (name.length() > 0)
                            name += " ";
                        name += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = buildTrackLabel(playlist.getCurrentItem());
                }
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, AppInfo.getAppName(Radio266287.this, themeId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(share);
                handled = true;
                break;
            // The shuffle items leave handled false, so they are also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop counts as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current index are committed to preferences on
        // every pause, so they persist even if the process is ended.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 fills each section from the trackInfo fields; for dialog 3 starts the task that
     * fetches those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only a dialog opened for showing is filled; trackInfoView exists only after
            // onCreateDialog(2) has run.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section, artist here and album, year, stream info and description below, is
                // shown with heading, divider and text when its value is non-empty, and all three
                // are hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the fetch for the pending item: live streams use StreamInfoTask, packaged
            // assets AssetInfoTask, and anything else HttpInfoTask. Each task is stored in
            // infoTask so the spinner's cancel and onDestroy can stop it.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not queried again; the dialog opens
                    // at once with ShoutcastInfo.empty() as its info.
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio266287$15(this, audioItem));
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingAudioItem = audioItem;
                TrackInfoTask.Callback listener = new Radio266287$16(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = audioItem.uri;
                        // The asset path joins the playlist folder and the item's uri. Example:
                        // uri a.mp3 with the default folder gives
                        // Radio266287/radio_playlist_0/a.mp3; an empty or null folder uses the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : "Radio266287/radio_playlist_0";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure the task state is cleared and a callback built with the item
                        // is posted to the main thread instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingAudioItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio266287$17(this, audioItem));
                        }
                    }
                    return;
                }
                HttpInfoTask task = new HttpInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Reached only when dialog 3 is shown with no pending item; a callback is posted to
            // the main thread instead of starting a task.
            if (mainHandler != null) {
                mainHandler.post(new Radio266287$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group, 1 to 3, and maps to sound types 1, 2 and 4;
        // ringtoneType holds the row index saved by handleStoragePermission. Both fields are
        // cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(ringtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present; onCreate reads it back and, when
        // non-null, forces a fresh playlist load.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither flag is set; onStop clears both after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent ready = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            ready.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(ready, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right after bindService rather than waiting for the callback, so
        // onStop unbinds even when the connection never completed.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so registrations pair one to one with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Covers a service that is already connected; on a first bind the connection callback
        // repeats this.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // If we have built an extended playlist, save it here
        if (playlistExpandable && !Radio266287_PlaylistManager.isSaving(this)) {
            // The save is skipped while the manager is already saving, so two saves are not
            // started together.
            savePlaylistFile();
        }
        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled on each row and its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unbinding also happens while a bind is still pending, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // Dropping the view references makes updatePlayerUi set the now-playing title again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultTextColor) {
        // -1 means no background colour was supplied, so the controls keep their background; the
        // text colour is applied either way.
        if (defaultBackgroundColor != -1) {
            controlsBackgroundColor = defaultBackgroundColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(defaultTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The following routines are used exclusively by PRIVATE routines contained within this activity

    private String buildTrackLabel(AudioItem audioItem) {
        // Builds the share text for an item. A title gets a bracketed list of the non-empty
        // artist, album and year, then a space and the uri; for example title Song, artist A, no
        // album, year 1999 and a uri gives Song (A, 1999) followed by the uri. Without a title the
        // uri alone is used; the result always goes through the listening_to format.
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validYear = (year != null && year.length() > 0);
                if (validArtist || validAlbum || validYear) {
                    String info = title + " (";
                    if (validArtist) {
                        info += artist;
                        if (validAlbum) {
                            info += ", ";
                            info += album;
                        }
                        if (validYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (validAlbum) {
                        info += album;
                        if (validYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (validYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }
                if (audioItem.hasUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                name = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        name = getString(R.string.listening_to, name);
        return name;
    }

    /**
     * Maps the sound type codes 1, 2 and 4 used by setAsSound to names for toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        final String result;
        switch (soundType) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE; only then does the ringtone option appear and setAsSound accept type 1.
     */
    private boolean isNonGsmDevice() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tmgr == null ||
                (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

	/**
	 * The gate for most UI updates: true only when the service is bound, a playlist exists, and
	 * the service's playlist isSameAs it.
	 */
	private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Saves the group and row before any asynchronous step so the dialog and permission callbacks
     * can resume with them. Without storage permission it either explains first or requests at
     * once, using the group number as request code; with it, the sound is set now, group 3 mapping
     * to type 4, and the saved state is cleared.
     */
    private void handleStoragePermission(final int type, int index) {
        permissionRequestCode = type;
        ringtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio266287.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining, or any other button, clears the saved choice
                                        // so a later result does not act on it.
                                        permissionRequestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        ringtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                            }
                        });
            } else {
                // Ask for the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already available
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            ringtoneType = -1;
        }
    }

    /**
     * Opens the system screen that lets the user grant write-settings access to this package;
     * onActivityResult with code 50 resumes from the saved group and row. Declining or cancelling
     * the prompt clears them.
     */
    private void handleWriteSettingsPermission(final int type, int index) {
        permissionRequestCode = type;
        ringtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                    }
                });
    }

    /**
     * Sets the list's current index, hands the list to the service and sends a play intent for
     * that index. The item is read through the adapter, so the index must be one the adapter
     * holds; with no item or no service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // Tell the service to use this playlist when it starts
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling trackTitleView makes updatePlayerUi set the title from the service's
            // now-playing text; if the service is not bound yet, binding with the play intent lets
            // the connection callback do that refresh instead.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the activity's list, then the service, then SEQUENTIAL. A stored name
     * matching no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    void restoreScrollPosition() {
        // Reads the first visible row saved by saveScrollPosition, defaulting to 0, and scrolls
        // the list there.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int firstVisible = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) becoming 0, plus the list's player
	 * state and current index, and commits synchronously so the values are written before the call
	 * returns.
	 */
	void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Looks the view up once and then reuses it; a missing view makes this a no-op.
	 */
	private void setElapsedTime(String elapsedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
	}

    /**
     * Zeroes both progress displays; used for the Stopped state.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    /**
     * Blinking starts on Paused, and on connect or playlist load when the service is paused on
     * this list.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Ending the blink also forces the time view visible, since the last tick may have left it
     * INVISIBLE; nothing happens while the view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the cache
     * service's path for it.
     */
    private boolean isCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Carries the service's current position and state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service list isEqualTo the activity's playlist field, which both receivers have
        // already set to newPlaylist, no index search is made. Otherwise a service list not same
        // as the new one ends the method without any hand-over. If same, the service's index is
        // kept unless it is -1 or its item differs from the service's current item; then that item
        // is searched by object and then by uri. Example: found at 6 sets index 6; not found gives
        // -1 and leaves the index alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a list
                // and the method did not return early.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it; a
	 * playlist built from the expander settings alone is passed through setLastPlaylist first. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR, and either one hides the spinner shown here.
	 */
	private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266287_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio266287/radio_playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266287_PlaylistManager.setLastPlaylist(expander.build());
        // The track lists are stored in the application resources
        expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266287_track_files);
        expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266287_track_titles);
        expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266287_track_descriptions);
        expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266287_track_types);

        // Save the playlist to private storage after expanding
        expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266287_playlist.json");
        expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service and show progress bar
        startService(expand);
        showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it later, restores the saved
	 * scroll, then applies pending auto-play with the same rule as the service connection. The
	 * flags are cleared only when both playlist and service exist, so whichever becomes ready last
	 * performs the play once.
	 */
	private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266287);
            recyclerView.setAdapter(adapter);
        } else {
            // Updates the adapter with new playlist data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when audioService.isStopped() is true, or when the service
                // is paused on a different playlist. A paused session of this same list is left
                // untouched.
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
	}

	/**
	 * The manager reads the list to save through the static setLastPlaylist, so it must be set
	 * before the SAVE intent starts.
	 */
	private void savePlaylistFile() {
        Intent save = new Intent("com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.action.SAVE", null, this, Radio266287_PlaylistManager.class);
        save.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266287_playlist.json");
        // Hand the playlist to the playlist manager so it can do the save.
        Radio266287_PlaylistManager.setLastPlaylist(playlist);
        startService(save);
	}

	/**
	 * Brings the title, elapsed time and buttons in line with the service, only for this playlist.
	 * The title is set only when trackTitleView is null, that is after playTrack or onStop dropped
	 * it, and the one-second progress poll starts only while playing.
	 */
	void updatePlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setElapsedTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

    /**
     * Play and pause are shown as alternatives; pause appears only when the state says playing and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called with the fetched info; clears the task state at once and posts the dialog work to the
     * main thread through mainHandler. There the spinner is removed, the fields filled and the
     * scroll reset before dialog 2 is shown, so onPrepareDialog reads the new values.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingAudioItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * When info is present and is not ShoutcastInfo.empty(), a non-empty song title is appended
     * after two line separators, for example Station, a blank line, then Tune; the stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always blank, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + eol + eol + info.getSongTitle() : audioItem.title;

            trackInfoShoutcast = getString(
                    info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * -1 resolves the text colour from the toolbar theme attribute; if that attribute is 0 the
     * previous textColor stays. The text colour tints play, pause and stop and colours the title
     * and time text, while toolbarColor is derived from the theme's secondary colour and stored.
     */
    private void applyThemeColors(int defaultTextColor) {
        if (defaultTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                textColor = defaultTextColor;
            }
        } else {
            textColor = defaultTextColor;
        }
        toolbarColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the which argument;
     * dismissing with back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the mode on both the activity's and the service's list and persists it under
     * PLAYLIST_MODE, which getPlayMode reads first; a null or empty message, as the menu items
     * pass, skips the toast.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local list directly, and is
     * persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * statusText is updated even when the view is missing, so the title survives through
	 * onSaveInstanceState.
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
     * Checks in order: external storage mounted, playlist present, row valid, not a live stream,
     * and for type 1 isNonGsmDevice; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem =  playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isNonGsmDevice() || type != 1) {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri counts as not
     * different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Before onCreateOptionsMenu has created the refresh item the request is only remembered, and
     * the menu starts the spinner when it is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            // Wait for onCreateOptionsMenu to show the progress animation.
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared in every case, so a menu built after the work finished shows no
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Runs on a background thread and reconciles every playlist row's cache record with file
     * presence and the player's state, returning true when anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio266287 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadOnWifiOnly = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // True when the service plays this list; only then is the service's current
                    // item compared with each row.
                    boolean playerIsURLCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playerIsURLCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int queueSize = activity.playlist.size();
                    for (int i = 0; i < queueSize && !isCancelled(); i++) {
                        AudioItem playerItem = activity.playlist.getItem(i);
                        if (playerItem != null) {
                            String uri = playerItem.uri;
                            boolean isTheCurrentlyPlayingItem = playerItem.matches(audioItem);
                            // Rows the cache service reports as not ready skip the cache fixes but
                            // can still receive a play state below.
                            if (activity.audioCacheService.isItemReady(uri)) {
                                // Check cache to see if play state is still valid
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An available record whose file is gone, or any available record
                                // while caching is disabled, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Make sure any queued downloads do something
                                if (downloadOnWifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (playerItem.isDownloadable() && !playerItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(playerItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerIsURLCurrent || !isTheCurrentlyPlayingItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current item, or any such row when this list is not playing,
                                    // is reset to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; a stopped service leaves its state unchanged through
                            // continue.
                            if (playerIsURLCurrent && isTheCurrentlyPlayingItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(uri, playState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only availability is reconciled; play states
                    // are left as they are.
                    int queueSize = activity.playlist.size();
                    for (int i = 0; i < queueSize && !isCancelled(); i++) {
                        AudioItem playerItem = activity.playlist.getItem(i);
                        if (playerItem != null) {
                            String uri = playerItem.uri;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task never redraws.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
