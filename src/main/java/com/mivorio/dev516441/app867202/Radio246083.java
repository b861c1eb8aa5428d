/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService and keeps
 * each track's cache record in step through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Radio246083_PlaylistManager to load a saved JSON
 * file; the result comes back as a local broadcast that PlaylistManagerReceiver installs. onStart
 * binds both services and registers three local receivers, and onStop saves the playlist, unbinds
 * and unregisters, so each bind and registration is paired within one start/stop cycle. Transport
 * commands go to the service as intents that carry player type 3. Context-menu entries set sounds
 * behind a two-step permission flow, share, show track info and manage cache downloads.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio246083 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sRetainState = true;
    /**
     * Value from AppInfo.getAppId, with -1 meaning not yet fetched; onCreate fills it and both
     * share paths pass it to AppInfo.getAppName to build the fallback share text.
     */
    int appIcon = -1;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker =
            new MivorioActivity.ReachabilityChecker();
    /**
     * Context-menu request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 none. It doubles as the request code passed to requestPermissions from the
     * rationale dialog, and every cancel, denial and completion path resets it to -1 so a stale
     * request cannot run later.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index the pending permission request applies to, -1 when nothing is pending;
     * onActivityResult resumes the request only when both this and the type are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Background colour for the controls bar, taken from onToolbarSwatchReady whenever it reports
     * a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it, for example when the shuffle button is tapped several times.
     */
    private Toast toast = null;
    /**
     * Colour for the play, pause and stop icons and for the title and time text; starts as white
     * with alpha 0xDF and is recomputed by applyToolbarColor.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Secondary colour derived in applyToolbarColor; it stays equal to tintColor when the toolbar
     * theme attribute does not resolve.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding and refreshing the now-playing display.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives, so onStart does not
     * bind a second time while waiting. onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * These gates are all true in this class; each hides one context-menu entry when false, and
     * showShareAction false removes the toolbar share item.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink while playback is paused: each BlinkTimer tick shows the time label when
     * this is true, hides it otherwise, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; track-info callbacks use it to
     * reach dialogs from background work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Last title written through setTrackTitle; saved in the instance state and compared with the
     * "no track" string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both a playlist and a service consumes
     * it and resets it, so playback is requested at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Start the first track on a fresh launch that did not come from the notification; cleared
     * together with autoPlayTrack once either consumer has run.
     */
    private boolean autoPlayFirst;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, so position and state changes are seen on both sides.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Connection to AudioService, bound from onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get() can yield null, so
            // everything below checks audioService before use.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Refresh title, time and play/pause buttons now that the service can be queried;
            // updateNowPlaying does nothing unless the service serves this playlist.
            updateNowPlaying();

            // Reattaching while the service is paused on this playlist starts the blinking time
            // label again, which onStop had stopped.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkRunner.start();
            }

            // Make sure our playlist matches.
            if (playlist != null && audioService != null) {
                // Reconcile the two playlists. A missing or empty service playlist receives ours.
                // When both describe the same playlist the activity adopts the service's instance
                // and points the adapter at it, so the list shows the service's current index and
                // state. A different playlist in the service is left alone.
                final Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the player type this screen sets on the service and sends with its play
                    // intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. After the adoption above both playlists are one object, so a service
                // paused on this playlist does not auto-play, and a playing service never does.
                final boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track request wins over autoPlayFirst. Both flags are cleared
                // whether or not playback started, so refreshPlaylistView will not try again.
                // While playlist is still null this whole block is skipped and the flags wait for
                // refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only audioBound is cleared; audioService keeps its last reference and bindRequested
            // stays set, so onStop still calls unbindService.
            audioBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; onStart sets cacheBound right after bindService, before
     * this callback runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Select the cache data file and request the saved cache state before the sync task
            // reads item records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246083_cache.dat");
            // A new task for each connection, since an AsyncTask instance runs once. The activity
            // reference must be set before execute because doInBackground reaches everything
            // through it; onStop cancels and drops the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio246083.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag and the held task reference; audioCacheService itself is not cleared
            // here.
            cacheBound = false;
            taskHolder = null;
        }
    };
    private PendingTaskHolder taskHolder;
    /**
     * Toggles the time label on each tick to signal paused playback. It is started on a Paused
     * state or when connecting to a paused service, and stopped on Preparing, Playing and Stopped,
     * which also make the label visible again, and in onStop.
     */
    private final BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setTimeText; until that happens the ticks do
            // nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * Polls the service while it plays, copying the position into the seek bar and the time label.
     * It reschedules itself one second later only while isPlaying() is true, so the loop ends by
     * itself once playback stops. updateNowPlaying starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Views are dropped in onStop, so the seek bar is looked up again after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                    final int pos = audioService.getPosition();

                    // -1 means the service has no position; the label shows 0:00 and the SeekBar
                    // clamps the -1 to its minimum of 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Reschedule 1000 ms later on the view's main-thread queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Layouts without a seek bar still update the time label and use it to
                    // schedule the next tick.
                    final int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen in this order: inflate the controls, wire buttons and list, restore saved
     * track-info and menu state, read auto-play requests, then either start an asynchronous
     * playlist load or build the playlist at once. broadcastManager is set first because onStart,
     * which follows, registers the receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246083_activity_title);

        // Swap the stub for radio_controls; setInflatedId(NO_ID) keeps whatever id the inflated
        // layout's root declares instead of replacing it.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is found once and this activity becomes its click listener; onClick
        // dispatches on the view id.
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
        // These four views are dereferenced without a null check, so the layout must contain all
        // of them.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIcon == -1) {
            appIcon = AppInfo.getAppId(this);
        }

        // True when a track-info dialog was open or a fetch for one was under way at the last
        // save; a pending restore stops the cached playlist from being reused below.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a fetch was interrupted; onPrepareDialog starts a loader from
            // trackInfoItem when the progress dialog is prepared again.
            if (trackInfoItem != null) {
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

            // Put the last title back on screen right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The extra is honoured only on a fresh creation; after a rotation the saved state
            // exists and -1 is used, so the track is not started twice.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification returns to playback already under way, so nothing starts
        // automatically then.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // Skipped when the playlist manager is already loading, for example when the activity is
        // recreated mid-load; that load's broadcast will deliver the playlist.
        if (!Radio246083_PlaylistManager.isLoading(this)) {
            // An expandable playlist comes from the manager service and arrives later by
            // broadcast; otherwise it is built right here from the resource arrays.
            playlistExpandable = Playlist.hasResourceTracks(
                    this,
                    R.array.Radio246083_track_types,
                    R.array.Radio246083_track_files
            );

            if (playlistExpandable) {
                // Keep the refresh item in the options menu so the playlist can be expanded again
                // on request.
                needRefreshAction = true;

                // Only reuse a cached playlist when no track info is being restored.
                final long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
                final Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio246083_PlaylistManager.class
                );

                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                        "Radio246083_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);

            } else {
                // Synchronous path: build from the file, title, description and type arrays under
                // the asset folder. The settings match expandPlaylist, including the class name as
                // id, so playlists from both paths carry the same id.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio246083/radio_playlist_31";

                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio246083_track_files,
                        R.array.Radio246083_track_titles,
                        R.array.Radio246083_track_descriptions,
                        R.array.Radio246083_track_types
                );

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Attach or update the adapter; auto-play still waits for the service connection
                // if it is not bound yet.
                refreshPlaylistView();
            }

        } else {
            // On recreation these flags came back from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(
                        this,
                        R.array.Radio246083_track_types,
                        R.array.Radio246083_track_files
                );
            }

            // An expansion in progress shows the spinner, deferred until the menu exists if
            // needed.
            if (Radio246083_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation at creation.
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Layout for the base activity; it holds the music_controls stub, the recycler and the ad
        // container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        final String musicEvent = getAnalyticsEvent();
        final String musicPageTitle = getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control-bar buttons. Transport buttons send intents to the service class with
     * the service's own action strings; shuffle and repeat change settings locally and persist
     * them.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Without a service the tap does nothing. Otherwise the service gets this playlist
                // and a play request for its current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    final String playEvent = getAnalyticsEvent();
                    final String playPageTitle = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn to mark the new current row,
                // without starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggle between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycle OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist the
                // mode counts as OFF, so the tap selects ONE_TRACK and still stores it in the
                // preferences.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the track index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 play and cache, 12 cache, 13 cancel, 19 remove. An
     * invalid index gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only when hasTelephony reports a phone radio.
                if (showRingtoneMenu && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                // Cache entries depend on the item's cache record: a cached file offers removal, a
                // queued or running download offers cancellation, anything else offers
                // download-and-play and plain caching. None are shown while the cache service is
                // not bound.
                if (item != null && item.isDownloadable() && audioCacheService != null) {
                    final CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                    if (audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
                    } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download);
                        menu.add(12, index, 0, R.string.audio_context_menu_add_to_cache);
                    }
                }
            }
        }
    }

    /**
     * Runs the chosen context entry, reading the group id as the action and the item id as the
     * track index. Handled groups return true; unknown groups and item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {

        final int action = menuItem.getItemId();
        final int groupId = menuItem.getGroupId();

        if (action == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Handlers for the context menu's actions go here.
        switch (groupId) {
            // On API 23 and up, writing a system sound needs WRITE_SETTINGS first. If that is
            // already allowed the flow goes straight to the storage permission; otherwise it asks
            // for it and onActivityResult resumes with the storage step.
            case 1: { // Set ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(1, action);
                    } else {
                        requestWriteSettingsPermission(1, action);
                    }
                }
                break;
            }

            case 2: { // Set notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(2, action);
                    } else {
                        requestWriteSettingsPermission(2, action);
                    }
                }
                break;
            }

            case 3: { // Set alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(3, action);
                    } else {
                        requestWriteSettingsPermission(3, action);
                    }
                }
                break;
            }

            // Share text comes from describeItem; the app-name text replaces it when it is empty.
            // A missing playlist or item shows an error toast instead of sharing.
            case 4: { // Share
                if (showShareMenu) {
                    Intent shareIntent = null;
                    int errorResId = 0;

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(action);
                        if (item != null) {
                            String shareText = describeItem(item);

                            if (shareText.length() == 0) {
                                // Fallback.
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIcon));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (shareIntent == null) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                    } else {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Remember the item and show the progress dialog; onPrepareDialog for that dialog
            // starts the loader that fetches the info.
            case 6: { // Get track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(action);

                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download a file track and have it played through the cache; live streams and
            // non-downloadable items are skipped.
            case 11: { // Play and cache.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(action);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart. Intents that differ
                        // only in extras count as equal, so reusing a code with flags 0 would
                        // return an existing PendingIntent carrying old extras such as another
                        // track index.
                        final int pendingId = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent(
                                "com.mivorio.dev516441.app867202.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        // The extras name the track, player type 3, the playlist id and the
                        // manager action prefix; a title is added only when non-empty.
                        playIntent.putExtra(
                                "com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                                action
                        );
                        playIntent.putExtra(
                                "com.mivorio.dev516441.app867202.extra.PLAYER_TYPE",
                                3
                        );

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio246083_PlaylistManager.getActionPrefix()
                        );

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }

                        // Get a playlist load intent and create a PendingIntent from it.
                        final Intent playlistLoadIntent = Radio246083_PlaylistManager.createLoadIntent(
                                this,
                                "Radio246083_playlist.json"
                        );

                        // The nested PendingIntent asks the playlist manager to load the saved
                        // JSON file; it gets its own request code for the same reason as above.
                        playIntent.putExtra(
                                "com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        playlistLoadIntent,
                                        0
                                )
                        );
                        // End playlist load intent.

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this,
                                pendingId,
                                playIntent,
                                0
                        );

                        // Without a PendingIntent the audio service cannot be targeted, so the
                        // error is reported and no download starts.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();

                        } else if (audioCacheService != null) {
                            // Bound: the cache service receives the URI and the pending play
                            // intent directly.
                            audioCacheService.download(
                                    item.uri,
                                    false,
                                    true,
                                    pendingPlayIntent
                            );

                            final String cacheEvent = getAnalyticsEvent();
                            final String cachePageTitle = getActivityTitleForAnalytics();

                        } else {
                            // Unbound: start the cache service with a DOWNLOAD intent carrying the
                            // URI, AUTOPLAY true and the pending play intent as extras.
                            final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                    "com.mivorio.dev516441.app867202.extra.FROM_URI",
                                    item.uri
                            );
                            cacheIntent.putExtra(
                                    "com.mivorio.dev516441.app867202.extra.AUTOPLAY",
                                    true
                            );
                            cacheIntent.putExtra(
                                    "com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent
                            );

                            startService(cacheIntent);

                            final String cacheEvent = getAnalyticsEvent();
                            final String cachePageTitle = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Cache only: queue the download through the bound service, or start the service with
            // AUTOPLAY false when it is not bound. Live streams are skipped.
            case 12: { // Cache
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(action);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                    "com.mivorio.dev516441.app867202.extra.FROM_URI",
                                    item.uri
                            );
                            cacheIntent.putExtra(
                                    "com.mivorio.dev516441.app867202.extra.AUTOPLAY",
                                    false
                            );

                            startService(cacheIntent);

                        } else {
                            audioCacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound service; without it the selection is ignored.
            case 13: { // Cancel caching
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(action);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Pause and stop act only when this row is the current track of the playlist the
            // service serves, so a menu opened on another row cannot stop the playing track.
            case 16: { // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(action)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(action)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                break;
            }

            // The row being played is reset in the player and its cache progress zeroed; another
            // row only has its progress zeroed, which needs the cache service. Either change
            // redraws the list.
            case 18: { // Stop and clear cache.
                if (audioService != null && playlist != null) {
                    boolean freeSpaceChanged = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(action)) {
                        // We need to stop this track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        freeSpaceChanged = true;

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(action), 0);
                        }

                    } else if (audioCacheService != null) {
                        // Not the track we're playing, stop and clear it from the cache.
                        audioCacheService.setItemProgress(playlist.getUri(action), 0);
                        freeSpaceChanged = true;
                    }

                    if (freeSpaceChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Remove the cached file through the bound service, or by a DELETE intent when
            // unbound.
            case 19: { // Clear cache.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(action);

                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                    "com.mivorio.dev516441.app867202.extra.FROM_URI",
                                    item.uri
                            );

                            startService(cacheIntent);

                        } else {
                            audioCacheService.removeCachedFile(item.uri);
                        }
                    }
                }
                break;
            }

            // Play and resume share playTrack, which sets the index and sends a play request.
            case 14: // Play
            case 15: { // Resume play
                playTrack(action);
                final String playEvent = getAnalyticsEvent();
                final String playPageTitle = getActivityTitleForAnalytics();
                break;
            }

            // Other groups go to the base class and return its answer instead of true.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * setAsRingtoneOrSound requires this before it asks SetRingtoneService to act.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony; a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step for setting a sound: store the request, then show a dialog. OK opens the system
     * write-settings screen with request code 50; Cancel, back or any other button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for the package named in this URI.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step, WRITE_EXTERNAL_STORAGE. Not granted: show the rationale dialog when Android
     * asks for one, otherwise request directly; either way the result reaches
     * onRequestPermissionsResult with requestType as code. Granted: set the sound now and clear
     * the pending request.
     */
    private void requestWriteStoragePermission(final int requestType, final int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals requestType here, so the result
                                // maps back to the same sound type.
                                ActivityCompat.requestPermissions(Radio246083.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // It's already granted.
            switch (requestType) {
                case 1: { // Set ringtone
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: { // Set notification sound
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: { // Set alarm sound
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Handled at once, so nothing stays pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; back and
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Return from the write-settings screen, request 50. The result code is ignored and
     * canWriteSettings decides: with the permission the saved request continues to the storage
     * step, without it the request is dropped. Other codes go straight to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Have permission, try again.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps codes 1, 2 and 3 back to ringtone, notification and alarm using the stored track index.
     * An empty grantResults array, which happens when the request is interrupted, counts as
     * denial. The pending request is cleared afterwards for every code, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
            final int[] grantResults) {

        switch (requestCode) {
            case 1: { // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: { // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: { // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist's asset folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String errorMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)
                        );
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();

                    } else {
                        final Intent setRingtoneIntent = new Intent(
                                this,
                                SetRingtoneService.class
                        );

                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM",
                                item
                        );

                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );

                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType
                        );

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)
            );
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * null and empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * Maps a RingtoneManager type to its label for error messages; any other value throws
     * IllegalArgumentException. Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty message,
     * so menu selections pass null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object after adoption, then stores the name under PLAYLIST_MODE, where getShuffleMode reads
     * it first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Begin support methods

    private static String getAnalyticsEvent() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Settings file shared for repeat and shuffle modes; the list position uses getPreferences
     * instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. Different content in
     * the service leaves the service untouched. Same playlist but not equal: the current index is
     * carried over, preferring the service's own index when it still points at the playing item,
     * else searching by item and then by URI. Example: service index -1 and the playing item found
     * at position 2 of the new list give setCurrentIndex(2).
     */
    private void syncServicePlaylist(final Playlist playlistToSync) {
        if (audioService != null && playlistToSync != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // Compares against the field; every caller has just stored playlistToSync there.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (svcPlaylist.isSameAs(playlistToSync)) {
                        int proposedOffset = svcPlaylist.getCurrentIndex();

                        if (proposedOffset == -1
                                || !AudioItem.areSame(
                                        svcPlaylist.getItem(proposedOffset),
                                        audioService.getCurrentItem())) {

                            final AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                proposedOffset = playlistToSync.indexOf(currentItem);

                                if (proposedOffset == -1) {
                                    proposedOffset = playlistToSync.indexOfUri(currentItem.uri);
                                }
                            } else {
                                proposedOffset = -1;
                            }
                        }

                        // A search that found nothing leaves -1, which is ignored, so the new
                        // playlist keeps its own index.
                        if (playlistToSync.isValidIndex(proposedOffset)) {
                            playlistToSync.setCurrentIndex(proposedOffset);
                        }
                    } else {
                        // Does not match.
                        return;
                    }
                }

                // Copy the service's playback state so rows can show it before any state broadcast
                // arrives.
                playlistToSync.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlistToSync);
            audioService.playerType = 3;
        }
    }

    /**
     * Saved preference first, then the local playlist, then the service, then SEQUENTIAL. A stored
     * name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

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
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. The base playlist with folder, modes and id is set through setCurrentPlaylist
     * before startService. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio246083_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Radio246083/radio_playlist_31";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio246083_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio246083_track_files
        );

        intent.putExtra(
                "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio246083_track_titles
        );

        intent.putExtra(
                "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio246083_track_descriptions
        );

        intent.putExtra(
                "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio246083_track_types
        );

        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                "Radio246083_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Saves the current playlist to the JSON file; the playlist is handed over through
     * setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent(
                "com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.action.SAVE",
                null, this, Radio246083_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                "Radio246083_playlist.json");
        Radio246083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position, then consumes any pending auto-play once both playlist and service
     * exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context, click listener and context-menu listener,
        // plus the row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Radio246083.this,
                    Radio246083.this,
                    Radio246083.this,
                    playlist,
                    R.layout.audio_list_row_radio246083
            ));
        } else {
            final PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (radioAdapter != null) {
                radioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a requested auto-play once the playlist is available.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Same rule as on connection: play only when stopped, or paused on another
                // playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested.
                return;
            }
            // Reached after either request, so consuming autoPlayTrack also clears autoPlayFirst.
            autoPlayFirst = false;
        }
    }

    /**
     * Track-info dialog contents, kept as fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured on save and reapplied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set while a loader runs or is about to start.
     */
    AudioItem trackInfoItem;
    /**
     * Running info loader, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open; its OK button and cancellation clear it.
     */
    boolean showingTrackInfo;
    /**
     * Ids of the activity's managed dialogs, handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True for a non-null string that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to query a stream.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service and a non-empty name, then checks that the cached path exists
     * on disk.
     */
    private boolean isFileCached(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Finishes a track-info fetch: clears the loader state, then on the main thread closes the
     * progress dialog, fills the info fields and opens the info dialog. Without stream data the
     * title is the item title and the stream section is empty; otherwise the stream section lists
     * status, listeners, peak, maximum and bitrate on five lines.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (trackResult == null || trackResult == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        final String lineSep = System.getProperty("line.separator");

                        // Example: item title "Station" and song "Song" give "Station", an empty
                        // line, then "Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackResult.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(
                                trackResult.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + lineSep
                                + getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners,
                                trackResult.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                trackResult.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners,
                                trackResult.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate,
                                trackResult.bitrate);
                    }

                    // Artist, album and year have no source here, so blanking them hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, year, artist) uri", leaving out missing parts and dropping the
     * parentheses when all three are missing, then wraps it in the listening_to string. Example:
     * title "Song", no album, year "1999", artist "Band", URI "u" give "Song (1999, Band) u".
     * Without a title only the URI is used, or nothing.
     */
    private String describeItem(final AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String info = "";
                final String album = item.album;
                final String year = item.year;
                final String shoutcast = item.artist;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                final boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                info = item.title;

                if (hasAlbum || hasYear || hasShoutcast) {
                    info += " (";

                    if (hasAlbum) {
                        info += album;

                        if (hasYear) {
                            info += ", " + year;
                        }

                        if (hasShoutcast) {
                            info += ", " + shoutcast;
                        }

                    } else if (hasYear) {
                        info += year;

                        if (hasShoutcast) {
                            info += ", " + shoutcast;
                        }

                    } else if (hasShoutcast) {
                        info += shoutcast;
                    }

                    info += ")";
                }

                if (item.hasUri()) {
                    if (info.length() > 0) {
                        info += " ";
                    }

                    info += item.uri;
                }

                description = info;

            } else {
                final String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * True when the service exists and holds the same playlist as this screen; controls and
     * broadcasts act only then.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Expand the refresh item's action view as a spinner. Before the menu exists the request is
     * kept in startProgressWhenReady, which onCreateOptionsMenu honours and the instance state
     * preserves.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refresh menu item, or null before the menu is created or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; set for expandable playlists and restored from the
     * saved state.
     */
    private boolean needRefreshAction;

    // End support methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    void restoreListPosition() {
        // Scroll back to the row saved by saveListPosition in this activity's own preferences, or
        // to 0 when none was saved.
        int index = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) mapped to 0, plus the
     * playlist's player state and current index. Called from onPause and before a refresh.
     */
    void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name()
                        );

                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Refreshes title, time and play/pause buttons from the service, but only when it serves this
     * playlist. The title is rewritten only after trackTitleView was cleared by playTrack or
     * onStop, so a title set by a broadcast is not overwritten. While playing it starts the
     * once-a-second progress loop.
     */
    void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();

                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));

                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            setPlayerControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * Marks index as current; then, if the adapter has an item there and the service exists, hands
     * the playlist over and sends a play intent. Without a bound connection it binds with the same
     * intent, otherwise it refreshes the display at once. With no service only the local index
     * changes.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (recyclerAdapter != null) {
            item = (AudioItem) recyclerAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent startPlayIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            startPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);

            startService(startPlayIntent);
            // Clearing the cached view makes the next updateNowPlaying look it up and write the
            // new track's title.
            trackTitleView = null;

            if (!audioBound) {
                bindRequested = true;
                bindService(startPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Looked up on first use because onStop drops views; a layout without time_current makes this
     * a no-op.
     */
    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText keeps the text so it survives recreation through the saved state, even when the
     * view is missing.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Inflates the radio menu. The share item becomes an always-shown action with a share icon, or
     * is removed when showShareAction is false. The refresh item stays only for expandable
     * playlists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds text from the service's now-playing text and URI when it has a track, otherwise
     * from the playlist's current item, with the app-name text as fallback. Shuffle items leave
     * handled false, so the base class also sees them; repeat items count as handled only with a
     * playlist. Refresh saves the list position before asking for a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();

                    // The "no track" placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    shareText = describeItem(item2);
                }

                if (shareText.length() == 0) {
                    // Fallback.
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIcon));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                final String playEvent = getAnalyticsEvent();
                final String playPageTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh the ad when returning to an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * volatile so a value written on one thread is seen on others; it is saved in and restored
     * from the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Creates the two managed dialogs. The info dialog inflates a view kept in trackInfoView so
     * onPrepareDialog can fill it, and closing it either way clears showingTrackInfo. Cancelling
     * the indeterminate progress dialog stops the loader and removes the dialog so it is built
     * afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * copies the fields into the view; for the progress dialog it starts the loader that fits
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream, description) shows heading, divider
                // and text only when its field is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleTextView.setText(R.string.track_has_no_title);

                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);

                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistTextView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);

                    View albumLineView = trackInfoView.findViewById(R.id.album_line);

                    TextView albumTextView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);

                    View yearLineView = trackInfoView.findViewById(R.id.year_line);

                    TextView yearTextView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);

                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastTextView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);

                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionTextView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // Posted so the scroll applies after the text is laid out,
                                // restoring the position saved across recreation.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried over the network unless the URI matches lastBadHtml, in
                // which case empty stream info is shown at once. Other items are read from an
                // asset file or fetched over HTTP, depending on isAsset.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.DownloadCallback callback = new Radio246083$15(this, item);

                            final StreamInfoTask streamLoader = new StreamInfoTask(callback);
                            trackInfoLoader = streamLoader;
                            streamLoader.execute(item.uri);

                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Callback callback = new Radio246083$16(this, item);

                        if (item.isAsset()) { // Asset
                            final AssetInfoTask assetLoader = new AssetInfoTask(callback);
                            trackInfoLoader = assetLoader;

                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Radio246083/radio_playlist_31" and URI "a.mp3" open
                                // "Radio246083/radio_playlist_31/a.mp3"; an empty folder leaves
                                // the URI as is.
                                final String folder = playlist != null ? playlist.folder : "Radio246083/radio_playlist_31";

                                if (folder != null
                                        && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                final AssetFileDescriptor asset = getAssets().openFd(assetPath);
                                assetLoader.execute(asset);

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio246083$17(this, item));
                                }
                            }

                        } else { // HTML
                            final HttpInfoTask htmlLoader = new HttpInfoTask(callback);
                            trackInfoLoader = htmlLoader;
                            htmlLoader.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch, so a runnable is posted instead of starting a loader.
                    if (handler != null) {
                        handler.post(new Radio246083$18(this));
                    }
                }
                break;
        }
    }

    /**
     * Non-null while registered; onStart registers each once and onStop unregisters and clears it.
     */
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver setRingtoneReceiver;
    private BroadcastReceiver playlistManagerReceiver;
    /**
     * Set in onCreate; these receivers get only broadcasts sent through LocalBroadcastManager in
     * this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Binds the audio service unless bound or already binding, binds the cache service, registers
     * the three receivers and refreshes the display. The START intent carries player type 3.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev516441.app867202.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set right after the bind request so onStop unbinds even if the connection never
            // arrived; onServiceConnected sets it again.
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catch up with changes that happened while no receiver was registered.
        updateNowPlaying();
    }

    /**
     * Marks that a configuration change retains the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Picks the tint: -1 takes the toolbar theme's primary colour, keeping the previous tint when
     * the attribute does not resolve, and any other value is used as given. The accent comes from
     * the theme's secondary colour with the tint as fallback. Play, pause and stop icons and the
     * title and time text are then recoloured.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }

        } else {
            tintColor = color;
        }

        accentColor = tintColor;

        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                accentColor = ThemeUtils.getSecondaryColor(
                        ThemeUtils.resolveTheme(this, themeResId), tintColor);
            }
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Teardown in order: save an expandable playlist unless a save is running, cancel the cache
     * sync task before unbinding its service, unbind both services, unregister the receivers, stop
     * the blink, drop cached views and hide the spinner. onStart and the connection callbacks redo
     * each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio246083_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // doInBackground checks isCancelled on each loop step, so it stops at the next item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioBound || bindRequested) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkRunner != null) {
            blinkRunner.stop();
        }

        // Dropped so setTrackTitle, updateNowPlaying and the progress loop look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * visible means playback is running: the pause button replaces the play button, but only while
     * the service serves this playlist; otherwise play shows and pause hides.
     */
    private void setPlayerControlsVisible(final boolean visible) {
        final boolean isShowing = visible && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isShowing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isShowing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track-info fields, the spinner and refresh flags and the status text for onCreate
     * to restore. The in-flight item is saved only while a fetch runs, and the description scroll
     * only while the info dialog is open.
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
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Colours the controls bar with the toolbar swatch, ignoring -1, then tints controls with the
     * text colour; a textColor of -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);

            if (lay != null) {
                lay.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246083_activity_title);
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
        return reachabilityChecker.isReachable(
                this,
                "material"
        );
    }

    /**
     * Cancels a running info loader and drops the item and service references; the service itself
     * was unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Created when the cache service connects; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback. It returns whether any record changed, and onPostExecute redraws the
     * list only then. All state is reached through the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio246083 activity;

        @Override
        protected final Object doInBackground(final Object[] objects) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                // cacheOnlyOnWiFi holds the auto-download setting; with it on, items still QUEUED
                // are handed to enqueueDownload again.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean cacheOnlyOnWiFi = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    final boolean playlistIsActive = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());

                    // When another playlist plays, items are matched against AudioItem.empty()
                    // instead of the service's current item.
                    final AudioItem currentItem = (playlistIsActive
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    final int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);

                            // Only records the cache service reports ready are reconciled. An
                            // available record whose file is gone, or with caching disabled,
                            // becomes unavailable; a DOWNLOADED one becomes available when the
                            // file exists and caching is enabled, else drops back to NONE.
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                final CacheItem cacheItem = this.activity
                                        .audioCacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    // The cached file is gone or the cache is unavailable.
                                    if (!cacheEnabled
                                            || !this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {

                                    if (cacheEnabled
                                            && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(uri, true);

                                    } else {
                                        this.activity.audioCacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }

                                // Read from the record fetched above. A record still marked
                                // PLAYING or STREAMING that is not the service's current item of
                                // this playlist was stopped outside this screen and becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (cacheOnlyOnWiFi
                                        && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !isCurrentItem)) {

                                    // Stopped or paused externally.
                                    this.activity.audioCacheService.setItemState(
                                            uri,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // the record as it is.
                            if (playlistIsActive && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        changed = true;

                                    } else {
                                        this.activity.audioCacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(
                                            uri,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    changed = true;
                                }
                            }
                        }
                    }

                } else { // audioService == null
                    // Without the service only file availability is reconciled; playback states
                    // are not touched.
                    final int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (this.activity.audioCacheService.isItemReady(uri)) {

                                final CacheItem cacheItem =
                                        this.activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    if (!cacheEnabled
                                            || !this.activity.isFileCached(cacheItem.fileName)) {

                                        this.activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {

                                    if (cacheEnabled
                                            && this.activity.isFileCached(cacheItem.fileName)) {

                                        this.activity.audioCacheService.setItemAvailable(uri, true);

                                    } else {
                                        this.activity.audioCacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        /**
         * Redraws the list when the pass changed a record, unless the task was cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && this.activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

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

    /**
     * Updates controls from AudioService broadcasts. Each broadcast is ignored unless the service
     * serves this screen's playlist, so another playlist's playback leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateName =
                        intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // The state travels as the enum name; valueOf turns it back and throws for a
                // missing or unknown name.
                final AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState) {
                    // Preparing counts as playing for the buttons, stops the blink and resets the
                    // position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayerControlsVisible(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped resets the position, shows the play button, stops the blink and
                    // blanks the title unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        setPlayerControlsVisible(false);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;

                    case Playing: {
                        updateNowPlaying();
                        setPlayerControlsVisible(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and starts blinking the time label.
                    case Paused: {
                        setPlayerControlsVisible(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the current track's marker follows the
                // service.
                final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setTimeText(TimeFormatter.format(pos));

                } else {
                    final int pos = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string. Non-empty text is blanked while the
                // service is stopped and the current title is not that string, so a stopped player
                // shows no stale title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {

                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");

                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Installs playlists produced by the manager service and controls the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decide before the swap whether the service was on this playlist: true when it
                // exists and has either no playlist or the same one, since && binds tighter than
                // ||.
                boolean playlistIsActive = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsActive = false;
                }

                // Each loaded playlist gets repeat OFF and the stored shuffle mode, replacing
                // whatever it held.
                final Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode localPlaylistOrder = getShuffleMode();
                final Playlist loadedPlaylist = Radio246083_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localPlaylistOrder;
                    // Sync keeps the service's place, the view shows the new list, and the file is
                    // written back with the updated modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();

                    // A service that was on the old instance is pointed at the new one.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Resume the paused-state blink for the newly installed playlist.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        blinkRunner.start();
                    }
                }

            } else if ("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so rebuild from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without a save here since the EXPAND request already asked
                // for one, and the spinner is hidden afterwards.
                boolean playlistIsActive = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsActive = false;
                }

                final Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode localPlaylistOrder = getShuffleMode();
                final Playlist loadedPlaylist =
                        Radio246083_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localPlaylistOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev516441.app867202.Radio246083.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status is an enum name that valueOf converts; only ERROR_EXPANDING needs the
                // spinner hidden, and other statuses are ignored here.
                String message = intent.getStringExtra(
                        "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);

                    switch (playlistStatus) {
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
}
