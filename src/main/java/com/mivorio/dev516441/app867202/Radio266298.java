/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, cache
 * state through a bound AudioCacheService, and playlist loading, saving and expanding through the
 * Radio266298_PlaylistManager service. onCreate builds the playlist from resource arrays or asks
 * the manager to load it. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The service connection
 * callbacks, the receivers and setupAdapter share the playlist and auto-play flags, so whichever
 * runs first with both a playlist and a service consumes them. Context menu actions carry the
 * track position as item id and the action as group id, and ringtone actions pass through a
 * write-settings and storage-permission chain held in pendingPermissionType and
 * pendingPermissionTrack.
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
import android.content.res.AssetManager;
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

public class Radio266298 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppId, and the value is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Tint applied by applyToolbarColors to the play, pause and stop buttons and to the title and
     * time texts; it is overwritten there by the theme's primary colour or by a palette colour.
     */
    private int defaultColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Ringtone action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none.
     * The same number is used as the runtime permission request code, so
     * onRequestPermissionsResult maps it back to a RingtoneManager type. pendingPermissionTrack
     * holds the playlist position, and both are reset to -1 after a result, a cancel or a refusal.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText" so a recreated activity shows it again, and compared with the no_track string
     * when playback stops.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It is replaced when the manager reports PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and handed to the audio service before playing.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean fallbackEnabled = true;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * A single Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
     * as bindService is called, which keeps onStart and playTrack from binding twice before the
     * connection arrives. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    /**
     * Set true in onStart right after bindService, before the connection is made, so onStop
     * unbinds even when the cache service never connected.
     */
    private boolean cacheBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out; shareAsAction decides whether the share menu item is
     * shown as an action or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on each tick of indicatorTimer to make the time text blink while paused.
     */
    private boolean indicatorVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it (for example by
     * showTrackInfo) run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2), filled by showTrackInfo and read by
     * onPrepareDialog. All of them are saved in onSaveInstanceState and restored in onCreate so
     * the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as "GettingTrackInfo",
     * and a non-null value after restore counts as a pending track info request in onCreate.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml; a stream whose URI equals it is shown with empty Shoutcast info
     * instead of fetching again. Being volatile, a write from another thread is seen by reads on
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold tracks the playlist manager has to expand. It selects the
     * load path in onCreate, saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not coming from a notification; cleared once auto-play is tried,
     * whether or not it started anything.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
     * the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true when the playlist is expandable.
     */
    private boolean needRefreshAction;

    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; read only when
     * there is no saved state, so recreation does not replay it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Builds share text for an item through the listening_to string. With title "Song", artist
     * "A", no album, year "1999" and URI "u", itemString becomes "Song (A, 1999) u". With no title
     * the URI alone is used, and with a null item an empty string is formatted in.
     */
    private String describeItem(AudioItem item) {
        String itemString = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the present parts keep the order artist, album, year, separated by ",
                // ".
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) name = name + ", " + album;
                        if (hasYear) name += ", " + year;
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) name += ", " + year;
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // With a URI the name is followed by a space and then the URI; without one the
                // decorated name alone is used.
                if (!item.hasUri()) {
                    itemString = name;
                } else {
                    if (name.length() > 0) name += " ";
                    itemString = name + item.uri;
                }
            } else {
                // Empty title: the URI is the whole description, or nothing when the URI is also
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemString = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when itemString stayed
        // empty.
        return getString(R.string.listening_to, itemString);
    }

    /**
     * Connection to the player service. On connect it refreshes the now-playing UI, restarts the
     * pause blink, shares or adopts the playlist, and may start auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; the code below checks it
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A reconnect to a paused service playing this playlist starts the blinking indicator,
            // matching the Paused broadcast handling.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blinking is started here because the Paused broadcast that normally starts it
                // may have been sent while no receiver was registered.
                if (indicatorTimer != null) indicatorTimer.start();
            }
            // The playlist may still be loading through the manager; setupAdapter or
            // PlaylistManagerReceiver then does this work once it arrives.
            if (playlist == null || audioService == null) return;
            Playlist pl = audioService.getPlaylist();
            // A service without a playlist, or with an empty one, gets this screen's playlist with
            // player type 3 and auto-play off.
            boolean needsSetPlaylist = pl == null || pl.size() == 0;
            if (needsSetPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(pl)) {
                playlist = pl;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapterToUse =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapterToUse != null) {
                    adapterToUse.setPlaylist(pl);
                }
            }
            // An explicit track from the launching intent takes priority over the default first
            // track. Both flags are cleared once used, so auto-play happens at most once per
            // launch even if the service reconnects.
            // As in setupAdapter, playback already running or paused on this playlist is never
            // replaced.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback may start when the service is stopped, or paused on a different playlist; a
            // paused track of this playlist is left for the user to resume.
            boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            if (pendingAutoPlayTrack >= 0) {
                if (mayStart) playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (mayStart) playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It switches the service to "audio_cache.dat", asks it to
     * load "Radio266298_cache.dat" and then starts a CacheSyncTask, so reconciliation runs after
     * the load has been requested.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio266298_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped along with the binding.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick sets the time view to the visibility held in indicatorVisible and then flips it,
     * giving a blink. The places that stop the timer set the view visible again so it does not
     * stay hidden.
     */
    private BlinkTimer indicatorTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself after 1000
     * ms only while the service is playing, so the ticking ends by itself on pause or stop.
     * Position -1 is shown as "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            // Without a seek bar the repeat is posted on the time view; otherwise it is posted on
            // the seek bar.
            if (seekBar == null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the controls, list and playlist. The playlist comes from the resource arrays
     * directly, or for an expandable playlist from a LOAD request to the playlist manager, whose
     * answer arrives in PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266298_activity_title);
        // The radio controls layout is inflated into the music_controls stub. With an inflated id
        // of NO_ID the inflated root keeps the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // These four views are looked up without a null check, so the controls layout must contain
        // them.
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
        boolean trackInfoRequested;
        // Restores the track info dialog state, the title text and the menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track info fetch counts as a track info request even when the dialog
            // itself was not showing.
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extra is honoured only for a fresh launch; after recreation the saved
            // state is used and the extra ignored.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from the playback notification does not auto-play, so the track already playing
        // is not replaced.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the track resources decide the path: expandable
        // playlists are loaded asynchronously, the others are built at once and shown through
        // setupAdapter.
        if (!Radio266298_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266298_track_types,
                    R.array.Radio266298_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to a day old unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                // The LOAD request names the JSON file and a maximum age. The manager answers with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver ask for
                // an expansion instead.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.action.LOAD",
                        null, this, Radio266298_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                        "Radio266298_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable case: the playlist is built from the file, title, description and
                // type arrays under the radio_playlist_8 folder, with the stored shuffle mode,
                // repeat off and the class name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio266298/radio_playlist_8";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio266298_track_files,
                        R.array.Radio266298_track_titles,
                        R.array.Radio266298_track_descriptions,
                        R.array.Radio266298_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is already loading, for example after a rotation. The flags come from
            // saved state, so they are recomputed only on a fresh start, and a running expansion
            // gets its refresh animation back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266298_track_types,
                        R.array.Radio266298_track_files);
            }
            if (Radio266298_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Second step of a ringtone action. With WRITE_EXTERNAL_STORAGE missing it requests the
     * permission, after a rationale dialog when the platform asks for one, with the action type as
     * request code; the answer arrives in onRequestPermissionsResult. With the permission already
     * granted it applies the sound at once and clears the pending state.
     */
    private void requestRingtonePermission(int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both dialog buttons: OK requests the permission with
                // the stored type, and Cancel or any other button drops the pending action.
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio266298.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, permissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value does
            // nothing except clear the pending state below.
            switch (type) {
                case 1:
                    setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share clickListener, which tells them apart by
     * the which argument; dismissing the dialog calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist is the same
     * playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only while playing this screen's playlist; in every other case the
     * play button shows, including when another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlayListAndActive = isPlaying && isPlayingThisPlaylist() ;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlayListAndActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlayListAndActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the track info fields from the item and optional Shoutcast data, then shows dialog 2.
     * Task and pending item are cleared first, and the UI work is posted to mainHandler so it runs
     * on the UI thread wherever the callback came from.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so it does not stay up under the info dialog.
                    removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    // A null info, or the very ShoutcastInfo.empty() instance (compared by
                    // identity), means there is no stream metadata: only the item title is used
                    // and the Shoutcast section stays empty, which hides it.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast ="";
                    } else {
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song title.
                        trackInfoTitle =
                                shoutcastInfo.getSongTitle().length() > 0 ?
                                        item.title+sep+sep+shoutcastInfo.getSongTitle() :
                                        item.title;
                        // Five lines joined by the line separator: online or offline status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        +sep+getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        +sep+getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        +sep+getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                        +sep+getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Plays the track at index on this screen's playlist. Nothing is sent when the adapter has no
     * item there or no service is connected, but the playlist index is still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapterToUse = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapterToUse != null ?
                (AudioItem)adapterToUse.getItem(index) : null;
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries the index; the service is handed the playlist just before,
            // so the index refers to it.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi write the new title, because
            // it sets the title only while this reference is null.
            trackTitleView = null;
            // Without a connection the service is bound with the same intent; onServiceConnected
            // refreshes the UI once it arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes title, time, progress ticking and play/pause buttons from the service, but only
     * when the service plays this screen's playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) return;
        if (!isPlayingThisPlaylist()) return;
        if (audioService.hasTrack()) {
            // setTrackTitle looks the view up again, so the title is written once until
            // trackTitleView is cleared by playTrack or onStop.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // The ticker is started only while playing; it stops rescheduling itself when playback
            // ends.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressTicker, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, and stores its name
     * under "PLAYLIST_MODE", where currentPlaylistMode reads it back. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The playlist is handed to the manager's static holder before the SAVE request starts, so the
     * manager finds it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.action.SAVE",
                null, this, Radio266298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266298_playlist.json");
        Radio266298_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates or updates the list adapter, restores the scroll position and then tries pending
     * auto-play with the same rules as onServiceConnected. Whichever of the two runs first with
     * both a playlist and a service clears the flags, so auto-play is tried once.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio266298));
        } else {
            PlaylistAdapter adapterToUse = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapterToUse != null) {
                adapterToUse.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) return;
        // An explicit track from the intent wins over the default first track; both flags are
        // cleared even when playback may not start.
        if (pendingAutoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Empty or null messages are ignored. The first call creates the shared toast with empty text
     * and later calls only change its text.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A named preference file shared by name, holding PLAYLIST_MODE and REPEAT_MODE; the list
     * scroll state instead goes to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts SetRingtoneService for the item at position after checking, in order: external
     * storage mounted, a playlist, a valid item, not a live stream, and telephony present when the
     * type is a phone ringtone. Each failed check ends with a long toast explaining it.
     */
    private void setRingtoneForType(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds may be set without telephony; only
                    // TYPE_RINGTONE needs a phone.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the time view up lazily and keeps it; onStop does not clear it, unlike the title view
     * and seek bar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Expands the refresh action view when the menu exists. Otherwise it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache file name is mapped to a path by the cache service and checked on disk; a missing
     * service or an empty name counts as not present.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the audio service. Every broadcast is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant, since valueOf throws for
                // null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the new title is shown, the pause button replaces play, the
                    // blink stops and progress resets to 0.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (indicatorTimer != null && timeCurrentView != null) {
                            indicatorTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (indicatorTimer != null && timeCurrentView != null) {
                            indicatorTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (indicatorTimer != null && timeCurrentView != null) {
                            indicatorTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time text; Playing and
                    // Preparing stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (indicatorTimer != null) indicatorTimer.start();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are rebuilt so each row can show its track's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; the seek bar is updated only when
                    // it can be found.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text sent while the service is
                // stopped becomes "" unless the title already reads no_track, matching the Stopped
                // handling above.
                String title = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves it as
                // it is.
                String title = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so onSaveInstanceState keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False for null; otherwise true unless the URI equals the last one stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(type));
        }
        return getString(typeNameId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Makes the service use loadedPlaylist without losing its place. If the service plays another
     * playlist it returns untouched; if it plays an equal list nothing is remapped. Otherwise the
     * service's current index is kept when it still points at the service's current item, else
     * that item is searched in loadedPlaylist by item and then by URI. Example: service index 4
     * holds X but the current item is Y; Y found at 2 in loadedPlaylist makes 2 current.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service playlist that is not the same playlist at all belongs to another
                // screen, so it is not replaced.
                if (!servicePlaylist.isSameAs(loadedPlaylist)) return;
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        currentTrack = loadedPlaylist.indexOf(trackItem);
                        if (currentTrack == -1) {
                            currentTrack = loadedPlaylist.indexOfUri(trackItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                // An index that is -1 or out of range leaves loadedPlaylist's current index
                // unchanged.
                if (loadedPlaylist.isValidIndex(currentTrack)) {
                    loadedPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // The loaded copy gets the service's playback state, so its rows show the track as
            // playing or paused.
            loadedPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Handles answers from the playlist manager. needsMusicService is computed before the playlist
     * field is replaced, so it compares the service's playlist with the previous one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needsMusicService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat off and the stored shuffle mode,
                // whatever the file held.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio266298_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    // Saving right after loading writes the modes just applied back to the JSON
                    // file.
                    savePlaylist();
                    if (needsMusicService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // As in onServiceConnected, a paused track of this playlist restarts the blink
                    // after the playlist is swapped.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (indicatorTimer != null) indicatorTimer.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, or one older than the maximum age: the playlist is rebuilt
                // by expansion.
                loadPlaylistFromManager();
            } else if ("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsMusicService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio266298_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    if (needsMusicService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect here; other statuses are ignored. The
                    // status must be a PlaylistStatus constant name, since valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds an empty playlist holding folder, modes and id, stores it in the manager's static
     * holder and sends EXPAND with the four resource array ids and the file name. The local
     * variable shadows the field, which is replaced only when PLAYLIST_EXPANDED arrives.
     */
    private void loadPlaylistFromManager() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio266298_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio266298/radio_playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio266298_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266298_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266298_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266298_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266298_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266298_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu with the action in the group id and the position in the item
     * id: 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
     * Downloadable items get 19 remove from cache when a cached file exists, 13 cancel while
     * queued or downloading, or 11 download and 12 add to cache otherwise.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                // The cached file check comes first, so a cached item offers removal whatever its
                // cache state.
                if (audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents; previous and
     * next go to the service only while it plays this playlist, and otherwise move the playlist
     * index locally and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and resends its current index, or 0 when
                // there is no playlist, so playback resumes on the highlighted track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Nothing is playing this playlist, so only the highlighted track moves; the
                // change is seen once the rows are rebound.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the stored mode from currentPlaylistMode, not on the playlist
            // field, so it matches what was last saved.
            Playlist.ShuffleMode newShuffleMode =
                    currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // playlist's mode, or from OFF when there is no playlist.
            Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist and stores it under "REPEAT_MODE".
     * Playlists built or loaded in this class start with OFF regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the shuffle mode stored under "PLAYLIST_MODE", or without one, the playlist's mode,
     * then the service's mode, then SEQUENTIAL. The stored text must be a ShuffleMode constant
     * name, since valueOf throws otherwise.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode newShuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            newShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (newShuffleMode == null) {
            if (playlist != null) {
                newShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newShuffleMode = audioService.getShuffleMode();
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newShuffleMode;
    }

    /**
     * Scrolls to the "listIndex" written by saveListIndex in this activity's own preferences,
     * defaulting to the top (0).
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Binds the audio and cache services when not already bound or requested, registers the three
     * local receivers, and refreshes the now-playing UI. onStop undoes each of these, so each
     * start gets fresh receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent uses the service's START action with player type 3.
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set here and not only on connection, so a second onStart before connecting
        // does not bind twice.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // PLAYLIST_SAVED is delivered as well, but PlaylistManagerReceiver has no branch for
            // it, so nothing changes.
            filter.addAction("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
     * services and unregisters the receivers. The cached title view and seek bar are dropped so
     * they are found again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio266298_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null) {
            // Cancelling with interruption makes the sync loop stop at its next isCancelled check
            // and skips onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unbinding when bound or a bind was requested. Both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The blink stops while the screen is not visible; onServiceConnected or a Paused
        // broadcast restarts it.
        if (indicatorTimer != null) indicatorTimer.stop();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed ad load the banner is placed in contentAdLayout again, as in onCreate.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running info task;
     * dialog 2 is the track info dialog built around an inflated view kept in trackInfoView, which
     * onPrepareDialog and onSaveInstanceState look into.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs also removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each
                // section's heading, line and text are shown when its field is non-empty and
                // hidden otherwise; a missing title shows track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Dialog 3 starts the fetch for pendingTrackItem: asset and HTTP items use an info
                // task on the file, live streams a stream task on the URI. The task's callback
                // object is built with this activity and the item.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    // Without a pending item nothing is fetched; the Radio266298$18 runnable is
                    // posted to mainHandler instead.
                    final Runnable runnable = new Radio266298$18(this);
                    Handler mainHandler = this.mainHandler;
                    if (mainHandler != null) mainHandler.post(runnable);
                    break;
                }
                if (!item.type.isLiveStream()) {
                    pendingTrackItem = item;
                    final Radio266298$16 callback = new Radio266298$16(this, item);
                    if (item.isAsset()) {
                        // AssetInfo
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetUri = item.uri;
                            // Asset URIs are resolved under the playlist folder, or the default
                            // radio folder without a playlist; "a.mp3" becomes
                            // "Radio266298/radio_playlist_8/a.mp3". An empty folder leaves the URI
                            // as it is.
                            final String folder = this.playlist != null ? this.playlist.folder : "Radio266298/radio_playlist_8";
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder+"/"+assetUri;
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor afd = assetManager.openFd(assetUri);
                            task.execute(afd);
                        } catch (IOException ioex) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and Radio266298$17 is posted with the item.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            final Handler mainHandler = this.mainHandler;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio266298$17(this, item));
                            }
                        }
                    } else {
                        // HttpInfo
                        final HttpInfoTask task = new HttpInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    // StreamInfo
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Radio266298$15 callback = new Radio266298$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                break;
        }
    }

    /**
     * Share is shown as an action with the share icon when shareAsAction is set and removed
     * otherwise. Refresh is kept only when needRefreshAction is set, and a deferred refresh
     * animation starts once its item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and the menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. handled stays false for the shuffle cases, and for repeat cases
     * without a playlist, so those items also go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newShuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newShuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newShuffleMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
							Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode =
						Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so setupAdapter scrolls back to it
                // when the new playlist arrives.
                saveListIndex();
                loadPlaylistFromManager();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
			case R.id.share:
				// Share text comes from the service's now-playing text plus the current item's URI
				// when the service has a track, even for another playlist; otherwise from this
				// playlist's current item via describeItem; and finally from the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
						String name = audioService.getNowPlayingText();
						if (name != null && name.length() > 0 &&
								!name.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to,
                                    name);
						}
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null && item1.hasUri()) {
							if (text.length() > 0) text += " ";
							text += item1.uri;
						}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
                handled = true;
				break;
            default:
                break;
		}
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
		return true;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION written as 0, plus the playlist's
     * player state name and current index, in this activity's preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) currentPosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        // Set back to true only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A running track info task is cancelled so its callback does not reach a destroyed activity;
     * the service reference is dropped too.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A palette of -1 means no colour: the controls background is left as it is and
     * applyToolbarColors falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int palette, int palette1) {
        if (palette != -1) {
            this.toolbarColor = palette;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(palette1);
    }

    /**
     * Picks the tint for the controls: the given palette colour, or with -1 the toolbar theme's
     * primary colour, keeping the old defaultColor when the theme attribute does not resolve.
     * toolbarTint takes the theme's secondary colour, or defaultColor without a theme.
     */
    private void applyToolbarColors(int palette) {
		if (palette == -1) {
			int contextThemeRes = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (contextThemeRes != 0) {
				palette = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this,
						contextThemeRes));
				defaultColor = palette;
			}
		} else {
			defaultColor = palette;
		}
		toolbarTint = defaultColor;
		int contextThemeRes = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (contextThemeRes != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this,
					contextThemeRes), defaultColor);
		}
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView!= null) {
            timeView.setTextColor(defaultColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        // Context menu items carry the list position as their item id and the action as their
        // group id (see onCreateContextMenu). An item id of -1 is not a track and goes to the
        // superclass.
        final int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);
		// Group 1 to 3 are ringtone, notification and alarm. Write-settings access is checked
		// first; without it the user is sent to the system setting, and onActivityResult continues
		// with the storage permission.
		switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
			case 4:
				// Shares describeItem text for the selected track; a missing item or playlist
				// shows an error toast and nothing is started.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String text = describeItem(item1);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PendingIntent that plays this track on this playlist once the download
            // finishes, carrying the playlist id, the manager's action prefix, the title, and a
            // nested PendingIntent that reloads the saved playlist file. Each PendingIntent gets
            // its own RequestCodes.next() code so the two do not match each other.
            case 11:	// download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) break;
                    if (!audioItem.isDownloadable()) break;
                    if (audioItem.type.isLiveStream()) break;	// don't download live streams
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio266298_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Radio266298_PlaylistManager.createLoadIntent(this, "Radio266298_playlist.json");
                    PendingIntent loadPendingIntent =
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound the download is requested directly with the
                        // play callback; otherwise a DOWNLOAD intent with AUTOPLAY and the
                        // callback starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:	// download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) break;
                    if (!audioItem.isDownloadable()) break;
                    if (audioItem.type.isLiveStream()) break;	// don't download live streams
                    if (audioCacheService != null) {
                        // Queues the download without playing; without a bound service the same is
                        // asked for through a DOWNLOAD intent with AUTOPLAY false.
                        audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:	// cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:	// pause
                // Pause and stop act only when the service plays this playlist and the position is
                // playable, and they turn auto-play off first.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
			    break;
            case 17:	// stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the player when the track belongs to the playing playlist, and sets the
                // cached progress of the track's URI to 0; the rows are redrawn only when
                // something was reset.
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Removes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
				result = super.onContextItemSelected(menuItem);
                break;
		}
		return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestRingtonePermission; only the
     * first grant result is checked. The pending action is cleared afterwards in every case,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of a ringtone action when write-settings access is missing. OK opens the system
     * write-settings screen for this package with request code 50; Cancel or dismissing drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, permissionListener, cancelListener);
    }

    /**
     * On return from the write-settings screen, access now granted continues with the storage
     * permission for the stored action, and access still missing drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the keys read back in onCreate. The scroll offset is taken from the live dialog only
     * while it is shown; otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the UI thread over the playlist's items and returns whether any cache entry
         * changed, so onPostExecute knows to redraw. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean canUseCache = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and isCurrent is
                    // used only together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (audioCacheService.isItemReady(url)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            // An available entry whose file is gone, or with the cache disabled,
                            // becomes unavailable; a DOWNLOADED but unavailable entry becomes
                            // available when its file is present and drops back to NONE otherwise.
                            if (cacheItem.available) {
                                if (!(canUseCache && isCachedFilePresent(cacheItem.fileName))) {
                                    audioCacheService.setItemAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && isCachedFilePresent(cacheItem.fileName)) {
                                    audioCacheService.setItemAvailable(url, true);
                                } else {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items are
                            // queued again; a PLAYING or STREAMING entry that is not the current
                            // track of this playlist is set to STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it
                        // unchanged.
                        if (samePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only availability is reconciled, by the same rules; entries
                    // not ready, or neither available nor DOWNLOADED, are skipped unchanged.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (!audioCacheService.isItemReady(url)) continue;
                        CacheItem cacheItem = audioCacheService.getCacheItem(url);
                        if (cacheItem.available) {
                            if (canUseCache && isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }
                            audioCacheService.setItemAvailable(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (canUseCache && isCachedFilePresent(cacheItem.fileName)) {
                                audioCacheService.setItemAvailable(url, true);
                            } else {
                                audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
