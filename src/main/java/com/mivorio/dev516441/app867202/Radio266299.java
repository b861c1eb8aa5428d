/*
 * Hosts a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService through start-service intents while mirroring that service's
 * broadcasts in the play, pause, elapsed-time and title controls. In onCreate the playlist comes
 * either straight from resource arrays or from a background playlist manager service, whose
 * loaded, expanded and error broadcasts replace currentPlaylist later. onStart binds the audio and
 * cache services and registers the local receivers; onStop saves, unbinds and unregisters them.
 * Most controls act on the service only when isPlayingThisPlaylist confirms the service holds this
 * same playlist, and otherwise move the local playlist cursor. A per-row context menu offers track
 * info dialogs filled by async loaders, ringtone setting behind write-settings and storage
 * permission steps, sharing and cache downloads, while CacheSyncTask reconciles each row's cache
 * state with files on disk and the current playback.
 */
package com.mivorio.dev516441.app867202;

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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so every row tap, long press and control press is routed into this
 * class.
 */
public class Radio266299 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //
    // Constants
    //
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog path: showing
     * DIALOG_GETTING_TRACK_INFO starts a loader, and the loader's result opens DIALOG_TRACK_INFO
     * through showTrackInfo.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra of the
     * load request; onCreate sends 0 instead while a track-info dialog is open or being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000; // Hours; minutes; seconds; milliseconds

    private static boolean initialized = true;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker =
            new MivorioActivity.ReachabilityChecker();

    //
    // Controls
    //
    private ImageButton playButton;
    /**
     * Play and pause share one slot: updatePlayPauseButtons keeps exactly one of them visible.
     * These fields are looked up lazily and may stay null if the controls layout lacks the view.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //
    // Controls Saved State
    //
    private String statusText; // Saved state

    //
    // UI
    //
    private TextView currentTimeView;
    /**
     * Cleared in onStop and looked up again on demand by the receiver and progressRunnable, so
     * every reader has to tolerate null.
     */
    private SeekBar seekBar;
    /**
     * Nulling this (onStop, playTrack) makes the next syncWithService refresh the title from the
     * service, because syncWithService only sets the title while this is null.
     */
    private TextView titleView;
    /**
     * Non-null only when the options menu kept the refresh item; while it is null,
     * startRefreshProgress records the request in refreshSpinning instead.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    //
    // Used to save state
    //
    private int autoPlayTrack = -1;
    /**
     * Together with autoPlayTrack (-1 meaning none), set once in onCreate from the launch intent
     * and consumed by whichever of updateAdapter or onServiceConnected first sees both a playlist
     * and a bound service.
     */
    private boolean shouldAutoPlay;

    //
    // Track info
    //
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means the wait dialog and a loader are in flight.
     * It is saved with the instance state, and its presence on restore marks the info dialog as
     * involved.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader task, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * The trackInfo* strings hold the text shown by the info dialog; onSaveInstanceState stores
     * them so onPrepareDialog can refill the dialog after recreation.
     */
    String trackInfoTitle; // Currently showing
    String trackInfoAlbum; // Currently showing
    String trackInfoArtist; // Currently showing
    String trackInfoYear; // Currently showing
    String trackInfoShoutcast; // Currently showing
    String trackInfoDescription; // Currently showing
    /**
     * Scroll offset of the info dialog's description, read from the live view when state is saved
     * and reapplied when the dialog is filled.
     */
    int trackInfoScrollY; // Currently showing
    /**
     * True while the info dialog is open; cleared by its OK and cancel listeners, and it gates
     * both the filling in onPrepareDialog and saving the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml treats any non-null uri that differs from this value as new, which decides whether
     * a live stream's info is fetched or shown as empty Shoutcast info. It is saved and restored
     * with the instance state.
     */
    volatile String lastHtml;

    //
    // Playlist refresh
    //
    private boolean playlistExpandable;
    /**
     * Records a spinner request made while the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays it once the item is created.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set true when the playlist has resource
     * tracks that the manager can expand.
     */
    private boolean needRefreshAction;

    //
    // Services
    //
    private AudioService audioService;
    /**
     * Set when the cache service connects; the context menu, download actions and CacheSyncTask
     * fall back to intents or skip work while it is null.
     */
    private AudioCacheService cacheService;

    //
    // Broadcast receivers
    //
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Started each time the cache service connects and cancelled in onStop so it does not outlive
     * the binding.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingTaskHolder taskHolder;

    //
    // Runnables
    //
    private final Handler handler = new Handler();

    //
    // State
    //
    private Playlist currentPlaylist;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * -1 means not looked up yet; onCreate fills it once with AppInfo.getAppId, and the share text
     * falls back to the app name derived from it.
     */
    int appNameRes = -1;

    //
    // Theme colors
    //
    private int textColor = -536870913;

    /**
     * Toolbar swatch background, applied to the controls bar in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Derived in applyToolbarColor: it starts as textColor and is replaced by the toolbar theme's
     * secondary color when that theme resolves.
     */
    private int accentColor = -536870913;

    //
    // Service
    //
    private boolean cacheBound;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind that has not connected yet is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    //
    // Config
    //
    private boolean configChanging;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate which context menu entries appear and whether their selections act; all
     * start true and, being private, are changed nowhere else in this class.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * A single Toast reused by showToast, so each new mode message updates the same toast through
     * setText.
     */
    private Toast toast = null;

    /**
     * Toggled by each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Runs while playback is paused to blink the elapsed time. Callers that stop it set the view
     * back to VISIBLE, since the last tick may have left it hidden.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read at the end of onCreate; -1 means no display was returned.
     */
    private int rotation = -1;

    /** Request Code */
    private int permissionType = -1;

    /** Holds playlist item ID so we can retrieve it later */
    private int permissionItemId = -1;

    /**
     * Row taps play that row's track; negative positions, such as RecyclerView's NO_POSITION of
     * -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {

        if (position < 0) {
            return; // OK
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent keyed "material" can be reached from this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //region Click Handling and Broadcast Receiver

    @Override
    public void onClick(View v) {
        // Prev and next have two paths: when the service plays this same playlist, the command is
        // sent to it as a start-service intent built from the action string the service reports;
        // otherwise only the local playlist cursor moves and the list is redrawn.
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    // No service control applies here, so moving the local cursor decides which
                    // track a later play starts from.
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL. getPlaylistOrder reads the saved preference first, so the toggle
                // follows the persisted mode.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF, so the first tap sets ONE_TRACK.
                final Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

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
            } else if (id == R.id.play) {
                // Play first hands the current playlist to the service, then asks it to play the
                // playlist's current index (0 without a playlist) with player type 3, the same
                // type value this class passes everywhere.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);

                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever playlist it holds, unlike prev and
                // next.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
        }
    }

    /**
     * Broadcast receiver that responds to changes from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen's controls only ever
            // show the state of its own playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");

                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);

                // valueOf throws for a name that is not a PlaybackState constant and for a missing
                // extra, so the service has to send a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing: show the new title and the pause button, stop blinking, and zero the
                // seek bar and elapsed time before the first position update arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if ((blinkRunner != null) && (currentTimeView != null)) {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                case Playing:
                    // Playing: syncWithService refreshes time and buttons and, while playing,
                    // schedules progressRunnable one second later.
                    syncWithService();
                    updatePlayPauseButtons(true);

                    if ((blinkRunner != null) && (currentTimeView != null)) {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    // Paused: show play and start blinking the elapsed time.
                    updatePlayPauseButtons(false);

                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                    break;

                case Stopped:
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    if ((blinkRunner != null) && (currentTimeView != null)) {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Blanks the title unless it already reads the no-track text, in which case
                    // that text is kept.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Each state change redraws the rows so they can reflect the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                // Both branches update the elapsed-time text from the same SEEK_POSITION extra;
                // the seek bar moves only when it can be found.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no-track text. A non-empty title that
                // arrives while the service is stopped is blanked, unless the current title
                // already reads no-track, in which case the new title is shown.
                String title = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");

                if ((title != null) && (title.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = ""; // Use blank so we don't set the "No track" every time
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message is ignored.
                final String errorString = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Broadcast receiver that listens for broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A playlist finished loading from the saved JSON file and is waiting in the manager's
            // static slot.
            if ("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service holds no
                // playlist or holds the one about to be replaced, so the service should follow the
                // new one.
                final boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(currentPlaylist));

                // getRepeatMode always returns OFF, so a loaded playlist starts with repeat off;
                // its shuffle order comes from getPlaylistOrder, which prefers the saved
                // preference.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                final Playlist.ShuffleMode order = getPlaylistOrder();

                // The manager hands the result over through a static slot rather than in the
                // broadcast intent.
                final Playlist playlist = Radio266299_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = order;

                    // updateServicePlaylist locates the service's current track in the new
                    // playlist before giving it to the service; updateAdapter then shows it and
                    // may start a pending auto-play.
                    updateServicePlaylist(currentPlaylist);

                    updateAdapter();

                    // The loaded playlist is sent back through the manager's SAVE action, which
                    // also puts it in the manager's static slot.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    syncWithService();

                    // A paused service that plays this playlist gets the blinking that
                    // syncWithService does not start by itself.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
                return;
            }

            // No saved playlist could be used, so it is rebuilt from the resource arrays through
            // an expand request.
            if ("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same swap as PLAYLIST_LOADED but without saving here, because expandPlaylist already
            // asked the manager to save after expanding; the refresh spinner stops even if no
            // playlist came back.
            if ("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(currentPlaylist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();

                final Playlist.ShuffleMode order = getPlaylistOrder();

                final Playlist loadedPlaylist = Radio266299_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = order;

                    updateServicePlaylist(currentPlaylist);

                    updateAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
                return;
            }

            if ("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure has a visible effect, stopping the refresh spinner;
                // valueOf throws for a status name PlaylistStatus lacks.
                final String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcast receiver that listens for broadcasts from SetRingtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    //endregion

    //region Library Overrides

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. On
        // return, a granted permission resumes the parked sound type and row through
        // setRingtoneWithPermission; a refusal drops the parked request.
        switch (requestCode) {
        case 50: // Write settings permission
            if (canWriteSettings()) {
                if ((permissionType != -1) && (permissionItemId != -1)) {
                    setRingtoneWithPermission(permissionType, permissionItemId);
                }
            } else {
                permissionType = -1;
                permissionItemId = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when context menu opened by long-clicking a list item. */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Each entry stores the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info,
        // 11 download, 12 queue, 13 cancel, 19 remove.
        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position))) {
            final AudioItem selectedItem = currentPlaylist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a telephony device; isPhoneDevice also answers true when no
            // TelephonyManager is returned.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries need a downloadable item and a bound cache service: a cached file
            // offers removal, a queued or downloading item offers cancel, and anything else offers
            // download and queue.
            if ((selectedItem != null) && selectedItem.isDownloadable() && (cacheService != null)) {
                final CacheItem.CacheState state = cacheService.getCacheItem(selectedItem.uri).state;

                if (cacheService.hasCachedFile(selectedItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids are row positions, so -1 marks an item without a position, which falls through
        // to the superclass.
        final int position = item.getItemId();

        if (position != -1) { // Using item ID as position
            final int groupId = item.getGroupId();

            switch (groupId) {
            case 1: // Ringtone
                // Each sound type needs write access to system settings first; without it the
                // choice is parked in permissionType and permissionItemId while the user visits
                // the settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Share builds text for the long-pressed row, not the playing track, and sends it as
            // plain text through ACTION_SEND.
            case 4: { // Share
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        final AudioItem currentItem = currentPlaylist.getItem(position);

                        if (currentItem != null) {
                            String listeningTo = buildNowPlayingText(currentItem);

                            if (listeningTo.length() == 0) {
                                listeningTo =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Track info only records the item and opens the wait dialog; onPrepareDialog starts
            // the matching loader.
            case 6: // Track info
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);

                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Download builds a PendingIntent to AudioService's PLAY action for this row and
            // playlist, carrying the playlist id, manager prefix, title and a second PendingIntent
            // that reloads the saved playlist file, and gives it to the cache service for
            // auto-play. Each PendingIntent gets its own request code from RequestCodes, so one
            // does not replace another.
            case 11: // Download for offline use
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);

                    if ((selectedItem != null) && selectedItem.isDownloadable() &&
                            (!selectedItem.type.isLiveStream())) {
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = selectedItem.title;
                        final Intent resumeIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                                null, this, AudioService.class);

                        resumeIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
                        resumeIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            resumeIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                        }

                        resumeIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio266299_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            resumeIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio266299_PlaylistManager.createLoadIntent(
                                this, "Radio266299_playlist.json");

                        resumeIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent downloadReceiver = PendingIntent.getService(
                                this, requestCode, resumeIntent, 0);

                        if (downloadReceiver != null) {
                            // With a bound cache service the request is a direct call; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, downloadReceiver);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI",
                                        selectedItem.uri);

                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);

                                downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", downloadReceiver);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Queueing uses the same DOWNLOAD action with AUTOPLAY false when the cache service is
            // not bound; live streams and non-downloadable items are skipped.
            case 12: // Queue for offline use
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);

                    if ((selectedItem != null) && selectedItem.isDownloadable() &&
                            (!selectedItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            final Intent queueIntent =
                                    new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                            queueIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                            queueIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: // Cancel download
                if ((currentPlaylist != null) && (cacheService != null)) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case 14: // Play
            case 15: // Stream
                // Play and stream both play the row through playTrack.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16: // Pause
                // Pause acts only when the service holds this playlist and the row is playable;
                // auto-play is switched off before the pause intent is sent.
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                return true;

            case 17: // Stop
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                return true;

            case 18: // Reset playback
                // When the service plays this playlist the player is reset too; in both branches
                // the cached resume position for the row's uri is set to 0, and the list redraws
                // only if one of them acted.
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean needUpdate = false;

                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }

                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(position), 0);

                        needUpdate = true;
                    }

                    if (needUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // Delete downloaded file
                // Deleting uses the cache service directly when bound, else a DELETE intent to
                // AudioCacheService.
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(selectedItem.uri);
                        } else {
                            final Intent undownloadIntent =
                                    new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            undownloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                            startService(undownloadIntent);
                        }
                    }
                }
                return true;

            default:
                break;
            }
        }

        // Unhandled groups and position -1 go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Becomes true when saved state shows the info dialog open or its fetch in flight; the
        // playlist load then gets a maximum age of 0 instead of a day.
        boolean restoredShowingTrackInfo = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio266299_activity_title);

        // Inflate controls view stub.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        // Inflates the radio controls layout into the stub; NO_ID leaves the inflated root with
        // the id its own layout gives it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);

            controlsStub.setInflatedId(View.NO_ID);

            final View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Buttons are wired to onClick only when found, so a layout without one of them still
        // starts.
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

        // Unlike the play buttons, these four must exist in the layout: a null from findViewById
        // here throws.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // Get the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; the -1 check skips the lookup if the field was already set.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppId(this);
        }

        // Restore saved state.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved in-flight item means the info fetch was interrupted, so it counts as showing
            // info for the playlist age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack from the intent is honoured only on a fresh start, never after recreation;
        // shouldAutoPlay is likewise false after recreation or when launched from the
        // notification, so rotation or returning from the notification does not restart playback.
        final Intent intent = getIntent();
        boolean launchedFromNotification = false;

        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = ((savedInstanceState == null) && !launchedFromNotification);

        // With the manager idle the playlist comes one of two ways: expandable resource tracks are
        // loaded from the saved JSON file in the background and answered by PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; otherwise the playlist is built here at once from the resource
        // arrays.
        if (!Radio266299_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266299_track_types, R.array.Radio266299_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 while the info dialog is involved; otherwise PLAYLIST_MAX_AGE, one day.
                final long maxAgeMilliSecs = (showingTrackInfo || restoredShowingTrackInfo) ? 0 : PLAYLIST_MAX_AGE;

                final Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.action.LOAD",
                        null, this, Radio266299_PlaylistManager.class);

                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                        "Radio266299_playlist.json");

                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSecs);

                startService(loadIntent);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same folder is used in expandPlaylist, and both paths produce the same playlist
                // id.
                builder.folder = "Radio266299/radio_playlist_9";

                final Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio266299_track_files,
                        R.array.Radio266299_track_titles, R.array.Radio266299_track_descriptions,
                        R.array.Radio266299_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle order comes from preferences through getPlaylistOrder, and repeat always
                // starts OFF.
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // updateAdapter right after building may start a pending auto-play if the service
                // is already bound.
                currentPlaylist = expander.build();
                updateAdapter();
            }
        } else {
            // A load or expand is already running, so its broadcast will deliver the playlist;
            // only the refresh flags are recomputed here, and only on a fresh start.
            if (savedInstanceState == null) {
                // On first load, check if this is a single track file.
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(
                        this, R.array.Radio266299_track_types, R.array.Radio266299_track_files);
            }

            // A still-running expand shows the spinner again; refreshMenuItem is normally null
            // this early, so startRefreshProgress only records the request.
            if (Radio266299_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Add our content ad.
        AdManager.showBanner(this, adLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        // getDefaultDisplay may return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1); // Defaults
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            final LayoutInflater factory = LayoutInflater.from(this);

            // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog is shown.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
                            // filling the view and saved state no longer marks the dialog open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the wait dialog cancels the loader, clears the fetch state and removes
            // the dialog so the next request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);

                        trackInfoLoader = null;
                        trackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested earlier
        // through refreshSpinning is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Shows the banner again in the same container onCreate used.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch so its result does not arrive after the activity is gone;
        // audioService is dropped here, while unbinding already happened in onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
        // This screen has no current-track jump; it only shows a toast.
        case R.id.goto_current_track:
            isHandled = true;
            Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            isHandled = true;
            // The scroll position is saved before the expand so updateAdapter can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.repeat_mode_all:
            // Repeat choices need a playlist, otherwise they fall through to the superclass; the
            // shuffle choices never set isHandled, so they are applied and then passed on to the
            // superclass as well.
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            isHandled = true;
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(stopIntent);
            }
            break;

        case R.id.share:
            isHandled = true;

            String listeningTo = "";

            // Share prefers the service's track: the listening_to text around its now-playing text
            // (skipped when that is the no-track text), then a space and the item's uri. Without a
            // service track it uses the playlist's current item, and with nothing at all the app
            // name.
            if ((audioService != null) && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && (!title.equals(getString(R.string.no_track)))) {
                    listeningTo = getString(R.string.listening_to, title);
                }

                final AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.hasUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += currentItem.uri; // Set the URL
                }
            } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                listeningTo = buildNowPlayingText(currentPlaylist.getCurrentItem());
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            break;

        default:
            break;
        }

        if (isHandled || super.onOptionsItemSelected(item)) {
            isHandled = true;
        }

        return isHandled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and playback cursor to preferences whenever the screen
        // leaves the foreground.
        saveScrollPosition();

        // Stays true from the retain callback until the next pause.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // Each time the wait dialog is shown it starts the loader for trackInfoItem: a live stream
        // goes to StreamInfoTask only if isNewHtml reports its uri as new, else empty Shoutcast
        // info is shown at once; an asset goes to AssetInfoTask; any other uri goes to
        // HttpInfoTask. Handler objects built with this activity receive the results.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem selectedItem = trackInfoItem;

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        trackInfoItem = selectedItem;
                        final Radio266299$15 streamInfoHandler =
                                new Radio266299$15(this, selectedItem);

                        final StreamInfoTask streamLoader = new StreamInfoTask(streamInfoHandler);
                        trackInfoLoader = streamLoader;
                        streamLoader.execute(selectedItem.uri);
                    } else {
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = selectedItem;
                    final Radio266299$16 trackInfoHandler =
                            new Radio266299$16(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        final AssetInfoTask assetLoader = new AssetInfoTask(trackInfoHandler);
                        trackInfoLoader = assetLoader;

                        try {
                            String assetName = selectedItem.uri;
                            // Asset uris are relative to the playlist folder: folder
                            // "Radio266299/radio_playlist_9" and uri "a.mp3" open
                            // "Radio266299/radio_playlist_9/a.mp3". Without a playlist that
                            // default folder is used, and a null or empty folder leaves the uri as
                            // is.
                            final String folder = (currentPlaylist != null)
                                    ? currentPlaylist.folder : "Radio266299/radio_playlist_9";

                            if ((folder != null) &&
                                    (!"".equals(folder))) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                            assetLoader.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio266299$17(this, selectedItem));
                            }
                        }
                    } else {
                        final HttpInfoTask htmlLoader =
                                new HttpInfoTask(trackInfoHandler);

                        trackInfoLoader = htmlLoader;
                        htmlLoader.execute(selectedItem.uri);
                    }
                }
            } else {
                // With no item to load, the activity posts a different handler object to the main
                // thread.
                if (handler != null) {
                    handler.post(new Radio266299$18(this));
                }
            }
            break;

        case DIALOG_TRACK_INFO:
            // Fills the info view from the trackInfo* fields: artist, album, year, Shoutcast and
            // description each hide their heading, divider and text when empty, and a missing
            // title shows the no-title text.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied through post so it runs after the dialog
                        // content has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setRingtoneWithPermission. On a
        // grant, the row parked in permissionItemId goes to startRingtoneService, with alarm (3)
        // mapped to ringtone type 4; the parked request is cleared whatever the outcome.
        switch (requestCode) {
        case 1: // Ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startRingtoneService(permissionItemId, 1);
            }
            break;

        case 2: // Notification sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startRingtoneService(permissionItemId, 2);
            }
            break;

        case 3: // Alarm sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startRingtoneService(permissionItemId, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionType = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A new ad is requested on restart only for expandable playlists.
        if (playlistExpandable) {
            // Get a new ad.
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress before the superclass retains its instance.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        // trackInfoItem is stored only while a fetch is in flight; onCreate treats its presence as
        // the info dialog being involved.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and restore defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START action intent and player type 3; bindRequested prevents a second bind
        // while the first is pending, and onServiceConnected does the playlist handoff and any
        // auto-play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind to the audio service.
            final Intent intent =
                    new Intent("com.mivorio.dev516441.app867202.audio.action.START",
                            null, this, AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set as soon as the bind is requested, so onStop unbinds even before the
        // connection arrives.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            // Receiver added in onStart(), removed in onStop().
            final IntentFilter audioServiceBroadcastFilter =
                    new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");

            audioServiceBroadcastFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceBroadcastFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            audioServiceBroadcastFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            audioServiceBroadcastFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            audioServiceBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceBroadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneBroadcastFilter =
                    new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");

            ringtoneBroadcastFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            ringtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneBroadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerBroadcastFilter =
                    new IntentFilter("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerBroadcastFilter.addAction("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerBroadcastFilter.addAction("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerBroadcastFilter.addAction("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerBroadcastFilter.addAction("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.broadcast.ERROR");
            playlistManagerBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerBroadcastFilter);
            }
        }

        // Syncs now in case the service is still bound from before; on a first start audioService
        // is null and this does nothing.
        syncWithService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back only for expandable playlists and only while the manager is
        // neither saving nor expanding, so a running expand that saves itself is not overlapped by
        // another save.
        if (playlistExpandable && !Radio266299_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding when only bindRequested is set releases a bind that never connected;
        // audioService itself stays set until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkRunner != null) {
            blinkRunner.stop();
        }

        // Dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshSpinning, so an expand still running does not
        // show the spinner again on return unless onCreate runs.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int color) {
        // -1 means no swatch: the controls keep their background, but the text color is still
        // applied.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            // Theme playback controls to match toolbar color.
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(color); // Text color
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Private Methods

    private String buildNowPlayingText(final AudioItem item) {
        // Share text is the title plus a parenthesised list of album, artist and year in that
        // order (only those present), then a space and the uri, or just the uri when there is no
        // title. For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)"
        // followed by the uri, all passed through the listening_to format.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                // Use the URL if the title is empty
                final String url = item.uri;

                if ((url != null) && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /** Check if this is a phone device. If not, we can't set the phone call ringtone. */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as not a phone.
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNewHtml(final String html) {
        // A null uri is never new; any other value is new when it differs from lastHtml.
        return ((html != null) && !html.equals(lastHtml));
    }

    private boolean cachedFileExists(final String path) {
        // Resolves the cached file name to a path through the cache service and checks that file
        // on disk; false without a cache service or for a null or empty name.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Called with fetched info; clears the fetch state at once, then on the main thread swaps the
     * wait dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutcastInfo = "";

                // Only real Shoutcast info, meaning not the shared empty instance compared by
                // identity, adds the current song under the item title and lines for online
                // status, current and unique listeners, peak, maximum and bitrate.
                if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
                    final String separator = System.getProperty("line.separator");

                    trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                            ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;

                    shoutcastInfo =
                            getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + separator +
                                    getString(R.string.metadata_current_listeners,
                                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                    separator + getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) + separator + getString(
                                    R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                    separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcastInfo;

                // Artist, album and year are blanked on this path, so those sections stay hidden
                // in the dialog; the description comes from the item.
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

    /**
     * Applies the mode to the local playlist and to whatever playlist the service holds, even
     * another one, then persists it under PLAYLIST_MODE, which getPlaylistOrder reads first;
     * commit writes synchronously.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String successMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((successMessage != null) && (successMessage.length() > 0)) {
            showToast(successMessage);
        }
    }

    /**
     * Sets repeat on the service through its own setter, on the local playlist and under
     * REPEAT_MODE in preferences; a null or empty message, as the options menu passes, shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((successMessage != null) && (successMessage.length() > 0)) {
            showToast(successMessage);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okClickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        // One listener handles both buttons; callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows,
        // and when both buttons exist exactly one is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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

    private void applyToolbarColor(int color) {
        // With -1 the text color is the primary color of the toolbar theme, and it keeps its
        // previous value if that theme attribute does not resolve. The accent starts as textColor
        // and becomes the theme's secondary color when the theme resolves; play, pause and stop
        // are then tinted and the title and time texts colored.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;

        final int themeId =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), textColor);
        }

        // Apply colors to controls

        final ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateAdapter() {
        // Creates the adapter on first use with this activity as context and both listeners, and
        // later only swaps its playlist; then restores the saved scroll row.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio266299));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs a playlist and a bound service, otherwise the flags wait for
        // onServiceConnected. The requested track, or track 0 when shouldAutoPlay is set, plays
        // only if the service is stopped, or paused on a different playlist, so a running session
        // of this playlist is not restarted; autoPlayTrack is consumed even when nothing plays.
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean isDifferentList = !currentPlaylist.isSameAs(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && isDifferentList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean isDifferentList = !currentPlaylist.isSameAs(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && isDifferentList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            shouldAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        // Uses the activity's own preferences from getPreferences, separate from getPrefs; row 0
        // when nothing was saved.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0; the playlist's player state
            // name and current index are stored next to the row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF, so loaded and expanded playlists start with repeat off whatever REPEAT_MODE
        // holds.
        return Playlist.RepeatMode.OFF;
    }

    private void setTrackTitle(final String status) {
        // statusText follows the shown title so it survives recreation and so the stop and
        // now-playing logic can compare it with the no-track text.
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTime(final String currentTime) {
        // The time view is looked up lazily, and the blink timer uses the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private boolean isPlayingThisPlaylist() {

        // False until the service is bound and a playlist exists; the match uses Playlist.isSameAs
        // rather than identity.
        if ((audioService != null) && (currentPlaylist != null)) {
            return currentPlaylist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }

    /** Hands the given playlist to the service, carrying over the service's current track and state. */
    private void updateServicePlaylist(final Playlist playlist) {
        // When the service holds a playlist that differs from currentPlaylist but isSameAs the new
        // one, its current track is located in the new playlist: the service's index is kept when
        // the item there matches the service's current item, else it is found by item and then by
        // uri, and applied only if valid. An unrelated service playlist makes the method return
        // without touching the service.
        if ((audioService != null) && (playlist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is carried over to the new playlist, also when the
                // two playlists are equal.
                playlist.playerState = audioService.getPlaybackState();
            }

            // Replace playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Parks the request so onActivityResult can resume it, then asks for confirmation before
     * opening the system write-settings screen for this package with request code 50; declining or
     * cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        permissionType = requestCode;
        permissionItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent =
                                    new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));

                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionType = -1;
                            permissionItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionType = -1;
                        permissionItemId = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so it is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= 23) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Second step after write-settings: storage write permission. Without it a rationale dialog is
     * shown when the platform advises one, else the permission is requested directly, and the
     * answer comes to onRequestPermissionsResult with the sound type as request code, so the
     * parked values stay set on these paths; with it the service starts at once and the parked
     * request is cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemId) {
        permissionType = requestCode;
        permissionItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio266299.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionType = -1;
                                    permissionItemId = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionItemId = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        switch (requestCode) {
        case 1: // Ringtone
            startRingtoneService(itemId, 1);
            break;

        case 2: // Notification sound
            startRingtoneService(itemId, 2);
            break;

        case 3: // Alarm sound
            // Alarm choice 3 becomes ringtone type 4, the value getTypeName maps to the alarm
            // name.
            startRingtoneService(itemId, 4);
            break;

        default:
            break;
        }

        permissionType = -1;
        permissionItemId = -1;
    }

    private void startRingtoneService(final int itemId, final int type) {
        // Checks in order: storage mounted, playlist present, valid row, not a live stream, and
        // for type 1 a phone device; each failure shows its own toast. Otherwise the item,
        // playlist folder and type go to SetRingtoneService, whose broadcasts reach
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;

                if (currentPlaylist.isValidIndex(itemId)) {
                    selectedItem = currentPlaylist.getItem(itemId);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // getTypeName throws for types other than 1, 2 and 4; both callers pass
                        // only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || (type != 1)) {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view; if the menu is not built yet the request is kept
        // in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void expandPlaylist() {
        // Puts a playlist built with only this folder, source, order and id into the manager's
        // static slot, then asks the manager to expand it from the four resource arrays and save
        // to the JSON file; the answer arrives as PLAYLIST_EXPANDED or an ERROR carrying
        // ERROR_EXPANDING.
        Intent expanderIntent = new Intent("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio266299_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio266299/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio266299_PlaylistManager.setLoadedPlaylist(expander.build());

        expanderIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio266299_track_files);

        expanderIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio266299_track_titles);

        expanderIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio266299_track_descriptions);

        expanderIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio266299_track_types);

        expanderIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                "Radio266299_playlist.json");

        expanderIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        startRefreshProgress();
    }

    private void savePlaylistToFile() {
        // The SAVE intent carries only the file name, so currentPlaylist is put into the manager's
        // static slot before the service starts.
        Intent saveIntent = new Intent("com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.action.SAVE", null, this,
                Radio266299_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266299_playlist.json");

        Radio266299_PlaylistManager.setLoadedPlaylist(currentPlaylist);

        startService(saveIntent);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        // Precedence: saved PLAYLIST_MODE preference, then the current playlist's mode, then the
        // service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode order = null;
        final String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }

        if (order != null) {
            return order;
        }

        if (currentPlaylist != null) {
            order = currentPlaylist.shuffleMode;
        } else if (audioService != null) {
            order = audioService.getShuffleMode();
        } else {
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    private SharedPreferences getPrefs() {
        // Preferences file for shuffle and repeat modes, separate from the per-activity file that
        // holds the scroll position.
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    private void playTrack(final int trackIndex) {
        // Moves the local cursor first, then reads the item through the adapter; without an
        // adapter item or a service nothing is sent.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem currentItem = (adapter != null)
                ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (currentItem != null) {
            if (audioService != null) {
                // The service gets the playlist before the PLAY intent, so TRACK_INDEX refers to
                // this playlist.
                audioService.setPlaylist(currentPlaylist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulled so the next syncWithService refreshes the title from the service.
                titleView = null;

                // After a lost connection the play intent is also used to bind again so
                // onServiceConnected resyncs; otherwise sync now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncWithService();
                }
            }
        }
    }

    private void syncWithService() {
        // Does nothing unless the service plays this playlist. The title is set only while
        // titleView is null, elapsed time comes from the service with -1 shown as 0:00, and while
        // playing progressRunnable is posted one second later on the time view.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(final String toastMessage) {
        // Null or empty messages show nothing; the single toast is created on first use.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private String getTypeName(final int type) {
        int nameRes;

        // Maps ringtone types 1, 2 and 4 to their display names; any other value throws.
        switch (type) {
        case 4:
            nameRes = R.string.alarm_sound;
            break;
        case 1:
            nameRes = R.string.ringtone;
            break;
        case 2:
            nameRes = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(nameRes);
    }

    //endregion

    //region Service Connections

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
            // audioService comes from the binder's service reference, and get() may yield null,
            // which the checks below handle.
            final ServiceBinder serviceBinder = (ServiceBinder) boundService;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            syncWithService();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }

                // Handoff: an empty or missing service playlist receives this one; a service
                // playlist that isSameAs this one replaces currentPlaylist and the adapter's list,
                // so screen and service share one object; an unrelated service playlist is left
                // alone.
                if (currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Same auto-play rule as updateAdapter, except that both flags are cleared
                    // here whether or not playback started.
                    final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSameAs(audioService.getPlaylist()));

                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // audioService is kept and only the flag changes, so playTrack binds again on its next
            // call.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
            final ServiceBinder serviceBinder = (ServiceBinder) boundService;
            // On connect the cache service gets switchFile with the shared file name and then
            // requestLoad with this screen's own file, after which CacheSyncTask reconciles row
            // states in the background.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;

            final String oldAudioCacheFile = "audio_cache.dat";
            cacheService.switchFile(oldAudioCacheFile);

            final String audioCacheFile = "Radio266299_cache.dat";
            cacheService.requestLoad(audioCacheFile);

            // A new task on each connect; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio266299.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            taskHolder = null;
        }
    };

    //endregion

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats every second by posting itself again while the service plays, and stops once
            // playback stops or the service is gone. A position of -1 passes -1 to the seek bar,
            // which clamps it to 0, and shows 0:00.
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Brings the cache states of the playlist items in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Set by cacheConnection before execute; the task reads all activity state through it.
         */
        Radio266299 owner;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            // Returns true when any cache item changed, so onPostExecute redraws the list.
            final Playlist playlist = owner.currentPlaylist;
            boolean itemSynced = false;

            if ((playlist != null) && (owner.cacheService != null)) {
                final boolean keepCached = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With the audio service bound, rows are also matched against the active track;
                // without it only file availability is reconciled.
                if (owner.audioService != null) {
                    final boolean playingThisPlaylist = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist plays, every active-row check below also requires
                    // playingThisPlaylist, so no row counts as active.
                    final AudioItem activeTrack = playingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = owner.currentPlaylist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        final AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean activeItem = audioItem.matches(activeTrack);

                            // Only rows the cache service reports ready are reconciled: an
                            // available row whose file is missing, or whose caching is off,
                            // becomes unavailable; a DOWNLOADED row becomes available if caching
                            // is on and the file exists, else NONE.
                            if (owner.cacheService.isItemReady(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemAvailable(uri, false);
                                        itemSynced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure file exists. If not set to None state.
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    itemSynced = true;
                                }

                                // Queued rows are enqueued again when auto-download is on; a
                                // PLAYING or STREAMING state on a row that is not this playlist's
                                // active track becomes STOPPED.
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !activeItem)) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    itemSynced = true;
                                }
                            }

                            // Set playback state
                            if (playingThisPlaylist && activeItem) {
                                // The active row gets STREAMING or PLAYING while playing, PAUSED
                                // while paused, and is left unchanged when the player is stopped.
                                final CacheItem.CacheState playbackState;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    playbackState = CacheItem.CacheState.PAUSED;
                                }

                                owner.cacheService.setItemState(uri, playbackState);
                                itemSynced = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled; continue skips
                    // rows that need no change, so they do not set itemSynced.
                    final int trackCount = owner.currentPlaylist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        final AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;

                            if (owner.cacheService.isItemReady(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.cacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemSynced = true;
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                final AudioCacheService service = owner.cacheService;
            }

            return itemSynced;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Boolean itemSynced) {
            // Redraws only when the task ran to completion and changed something.
            if (!isCancelled() && itemSynced && (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
