/*
 * Runs a playlist screen for radio-style tracks. It gets a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, seek-related and mode changes to a bound AudioService, while the
 * bottom controls mirror that service's state. The playlist comes either from a playlist manager
 * service, through its static shared slot and local broadcasts, or is built straight from resource
 * arrays. A bound AudioCacheService and a background CacheSyncTask keep each row's download state
 * in line with the files on disk. Context-menu actions set ringtones through a chain of
 * write-settings and storage permission steps, share track text, fetch track info into a managed
 * dialog, and manage cached downloads. Binding, receivers and the sync task are set up in onStart
 * and torn down in onStop, and auto-play runs once both the playlist and the service are present,
 * whichever arrives last.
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
 * The activity is its own click listener for the bottom controls and also the adapter's row-click
 * and context-menu listener, so taps on rows and on controls all end up in this class.
 */
public class Radio266294 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the two managed dialogs used with showDialog and removeDialog. onCreateDialog builds
     * each dialog, and onPrepareDialog fills it again every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three values are used twice: as the context-menu group ids for the ringtone,
     * notification and alarm actions, and as the permission request codes that return in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It lies
     * outside 1 to 3, so it cannot clash with the permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    private int barColor;
    /**
     * Last text put in the track title view. It is saved as "StatusText" so the title survives
     * recreation, and it is compared with the no_track placeholder when playback stops or new text
     * arrives.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most playback
     * actions do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart sets this to true as soon as it requests the bind, and the connection callback sets
     * it again. Either way, onStop unbinds even if the service never connected.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so they hear only broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task, started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo writes them,
     * onSaveInstanceState saves them and onCreate restores them, so a dialog reopened after
     * rotation shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved under "GettingTrackInfo" so the fetch can start again after the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * Fetch in progress. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result comes in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * onPrepareDialog does not fetch a stream URL that equals this value. It is restored from the
     * "LastBad7Html" key, and it is volatile, so any thread reads the latest write.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays hold tracks the playlist manager can expand. It decides in
     * onCreate between loading through the manager and building the playlist inline, and it
     * triggers a save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * or setupRecyclerAdapter first sees both a playlist and a service plays track 0 and clears
     * this flag.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    /**
     * Set in onCreate and then used without null checks by many handlers, so it must exist before
     * any playlist or service callback arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry. It is null until the options menu is created, or when refresh is not
     * offered; showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a progress request made before the menu existed, so onCreateOptionsMenu can replay it.
     * It is saved across recreation.
     */
    private boolean progressPendingStart;
    /**
     * Whether the refresh entry stays in the options menu. onCreate sets it from
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel clear it, so
     * a recreated activity does not mark the dialog as open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced as a whole when the manager broadcasts a
     * loaded or expanded playlist, and after onServiceConnected adopts the service's copy it can
     * be the very object the service holds.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Id passed to AppInfo.getAppName for share text. It stays -1 until onCreate fills it from
     * AppInfo.getAppId.
     */
    int artResId = -1;
    /**
     * The pending ringtone request, where -1 in both fields means none. The fields carry the type
     * and the row index across the settings screen and the permission dialog.
     * onRequestPermissionsResult, a negative answer, a dismissed dialog and a refused settings
     * grant reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for the playback controls. applyToolbarColor replaces it with the theme color or the
     * palette swatch.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested marks a
     * bindService call that is still waiting. Together they keep onStart and playTrackAt from
     * binding twice and let onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu and share actions. Each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase for the time text: when true, the next tick shows the text; when false, it hides
     * it.
     */
    private boolean trackInfoBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, on a fresh launch only,
     * with -1 meaning none. It takes priority over autoPlayPending, and both are cleared once
     * used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService through the binder's serviceRef, matches up the two playlists, and
     * then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // If the service already holds this playlist and is paused, the time text starts
            // blinking right away.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // When both a local playlist and a service exist there are three cases. If the service
            // holds the same non-empty list, the local field takes the service's object, so the
            // index and state come from it. If the service has no list or an empty one, it gets
            // ours. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // mayAutoPlay follows the same rule as setupRecyclerAdapter. Example: the service
                // is paused on this same list, so the result is false and reconnecting leaves it
                // paused; if it is paused on another screen's list, the result is true.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over the general pending flag. Both are
                // cleared whether or not playback started, so a reconnect cannot trigger auto-play
                // again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service connects, this points it at its data file, asks it to load this
     * screen's cache file, and starts a CacheSyncTask. The task's activity field must be set
     * before execute, because doInBackground reads everything through it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio266294_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio266294.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the cache as unbound so the next onStart binds it again.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible; stopBlink leaves it visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (trackInfoBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });
    /**
     * Reads the service position into the seek bar and the time text, and reposts itself every
     * 1000 ms while the service reports playing.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // Looked up lazily because onStop drops the seek bar reference.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(com.mivorio.dev516441.app867202.R.id.seekbar);
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows "0:00", and -1 is still written to the seek bar.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Returning without a repost ends the cycle. syncPlaybackUi posts it again when
                // playback is found running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                    return;
                }
                return;
            }
            // Without a seek bar, only the time text is updated and the repost goes through the
            // time view instead.
            int position2 = audioService.getPosition();
            if (position2 != -1) {
                setCurrentTimeText(TimeFormatter.format(position2));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressTicker, 1000);
            }
        }
    };

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year exist, in
     * parentheses and joined by ", ", then the URI after a space. Example: title "Song", artist
     * "A", no album, year "1999" and URI u give "Song (A, 1999) u". Without a title only the URI
     * is used, and a null item gives an empty string. The result is placed inside the listening_to
     * string.
     */
    private String describeTrack(final AudioItem item) {
        String quotedInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three fields is present, so a
                // title on its own never gets "()".
                if (haveArtist || haveAlbum || haveYear) {
                    quotedInfo = title + " (";
                    if (haveArtist) {
                        quotedInfo = quotedInfo + artist;
                        if (haveAlbum) {
                            quotedInfo = quotedInfo + ", " + album;
                        }
                        if (haveYear) {
                            quotedInfo = quotedInfo + ", " + year;
                        }
                    } else if (haveAlbum) {
                        quotedInfo = quotedInfo + album;
                        if (haveYear) {
                            quotedInfo = quotedInfo + ", " + year;
                        }
                    } else if (haveYear) {
                        quotedInfo = quotedInfo + year;
                    }
                    quotedInfo = quotedInfo + ")";
                } else {
                    quotedInfo = title;
                }
                // The URI is appended only when hasUri holds, with a single space as separator.
                if (item.hasUri()) {
                    if (quotedInfo.length() > 0) {
                        quotedInfo = quotedInfo + " ";
                    }
                    quotedInfo = quotedInfo + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    quotedInfo = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev516441.app867202.R.string.listening_to, quotedInfo);
    }

    /**
     * Storage step of the ringtone flow. It records the request, then does one of three things:
     * runs it at once if writing to storage is already granted, shows a rationale dialog whose OK
     * requests the permission, or requests the permission directly. The request code equals the
     * menu type, so onRequestPermissionsResult knows what to finish.
     */
    private void requestStoragePermissionFor(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.mivorio.dev516441.app867202.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
                        // Only OK goes on; any other value drops the pending request.
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                            case -1:
                                // Uses the stored type as the request code, so the result maps
                                // back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio266294.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The permission is already held. The menu type is mapped to the value setAudioAs and
        // getRingtoneTypeName expect: 1 and 2 stay the same, and 3 becomes 4 for the alarm.
        switch (type) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setAudioAs(index, 1);
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                setAudioAs(index, 2);
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                setAudioAs(index, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Passes fetched info to the track info dialog. The task and pending item are cleared at once,
     * and the dialog work is posted to the main-thread handler, so this method can be called from
     * any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so its next showing
                    // runs onCreateDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String payload = "";
                    // With no info, or with the value that is the same reference as
                    // ShoutcastInfo.empty(), only the item title is shown. Otherwise a non-empty
                    // song title is added after two line breaks, and the payload lists status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        payload = getString(info.online != 0 ? com.mivorio.dev516441.app867202.R.string.metadata_status_online : com.mivorio.dev516441.app867202.R.string.metadata_status_offline) + nl + getString(com.mivorio.dev516441.app867202.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl + getString(com.mivorio.dev516441.app867202.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl + getString(com.mivorio.dev516441.app867202.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl + getString(com.mivorio.dev516441.app867202.R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoShoutcast = payload;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set just above,
                    // so they have to be assigned first.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, saves it, and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name, so getPlaylistMode can read it back with
                // valueOf. commit writes synchronously, so the next read already sees the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode but for repeat: the service is told through setRepeatMode, the
     * local list is set directly, and the name is saved as REPEAT_MODE. Playlists that this screen
     * builds or loads start with RepeatMode.OFF.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing the
     * dialog by other means goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while the service is playing
     * this screen's playlist, and play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev516441.app867202.R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app867202.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the on-disk path of a cache file name and checks that the file
     * exists. It returns false for a null or empty name, or when the cache service is not
     * connected. This is file I/O, and CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Returns false for a null URL or one equal to lastFailedUrl, so onPrepareDialog skips
     * fetching a stream already recorded as failing.
     */
    private boolean isNewFailedUrl(String url) {
        return (url == null || url.equals(lastFailedUrl)) ? false : true;
    }

    /**
     * First step of the ringtone flow when the write-settings grant is missing. After the user
     * confirms, it opens the system screen for this package and waits for REQUEST_WRITE_SETTINGS
     * in onActivityResult; meanwhile the pending fields hold the type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(com.mivorio.dev516441.app867202.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names this app's package, so the settings screen opens
                        // on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is handed over directly without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the old local one, the index is left alone and only
                // the player state is copied. If the service holds some other list, the method
                // returns and the service keeps that list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the new list is searched for that item, then for its URI.
                    // Example: index -1 with a current item whose URI is u finds u's position in
                    // the new list, or stays -1 if u is absent.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state, so it matches what the
                // service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with LENGTH_SHORT (0), and its
     * text is replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the playback controls. A swatchColor of -1 means no palette color: the toolbar theme's
     * primary color is used when the theme attribute resolves, and otherwise the earlier
     * toolbarColor stays. The accent is then taken from the same theme's secondary color.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev516441.app867202.R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                swatchColor = toolbarColor;
            }
        } else {
            toolbarColor = swatchColor;
        }
        toolbarAccentColor = toolbarColor;
        int themeId2 = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev516441.app867202.R.attr.toolbar_theme);
        if (themeId2 != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId2), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(com.mivorio.dev516441.app867202.R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev516441.app867202.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // These local variables hide the fields of the same name, so this lookup does not fill the
        // cached view fields.
        TextView trackTitleView = (TextView) findViewById(com.mivorio.dev516441.app867202.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }
        TextView currentTimeView = (TextView) findViewById(com.mivorio.dev516441.app867202.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev516441.app867202.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the ringtone flow. It checks, in order, that external storage is mounted, that
     * a playlist exists, that the index gives an item, that the item is not a live stream and, for
     * type 1, that the device has a phone radio; the first failed check shows a long toast.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type.
     * Example: type 1 on a device without a phone radio gets the Wi-Fi message, while types 2 and
     * 4 go ahead.
     */
    private void setAudioAs(int index, int type) {
        boolean isStream;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist gives a null item, which leads to the
                // could-not-get-selected-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        isStream = true;
                    } else {
                        isStream = false;
                    }
                    if (isStream) {
                        Toast.makeText(this, getString(com.mivorio.dev516441.app867202.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev516441.app867202.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    // Shows the current playback position text
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev516441.app867202.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes the index current locally, hands the playlist to the service, and starts the service
     * with its play action and TRACK_INDEX. The item is read from the adapter, so nothing plays
     * until both the adapter and the service exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi read the now-playing text from
            // the service again.
            trackTitleView = null;
            // Binds with the play intent if no connection exists yet; flag 1 is
            // Context.BIND_AUTO_CREATE.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared with
     * the no_track placeholder.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev516441.app867202.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names. Any other value throws
     * IllegalArgumentException, so callers must turn menu type 3 into 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = com.mivorio.dev516441.app867202.R.string.ringtone;
                break;
            case 2:
                resId = com.mivorio.dev516441.app867202.R.string.notification_sound;
                break;
            case 4:
                resId = com.mivorio.dev516441.app867202.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource tracks. A shell playlist with folder, id
     * and modes is put in the manager's shared slot before the service is started. The intent
     * carries the four resource array ids and the file name, and asks for a save once expansion is
     * done. The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void requestPlaylistExpansion() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266294_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio266294/radio_playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266294_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev516441.app867202.R.array.Radio266294_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev516441.app867202.R.array.Radio266294_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev516441.app867202.R.array.Radio266294_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev516441.app867202.R.array.Radio266294_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266294_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, then
     * restores the saved scroll position. It is one of two places that can start auto-play; the
     * other is onServiceConnected, which covers the playlist and the service arriving in either
     * order.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev516441.app867202.R.layout.audio_list_row_radio266294));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // Auto-play only starts when the service is stopped, or is paused on a different
        // playlist. It never interrupts the service while it plays or pauses this same list.
        if (autoPlayTrack >= 0) {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean sameAsService2 = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService2)) {
                playTrackAt(0);
            }
        }
        // Reached from both branches, so the pending flag is cleared even after an explicit track
        // played.
        autoPlayPending = false;
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", 0);
    }

    /**
     * Uses the saved mode first. Without one, it falls back to the local playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    // Scrolls the list back to the position stored by saveListPosition()
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // With no stored index, the list scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row in the activity-private preferences, along with the
     * playlist's state name and current track. When no row is fully visible (-1), it saves 0
     * instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as this screen. Broadcasts
     * and UI syncing are ignored otherwise, so playback started on another screen does not drive
     * these controls.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the seek bar and the time text back to zero, looking up the seek bar if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev516441.app867202.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * PHONE_TYPE_NONE (0) means no phone radio. A missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        if (manager == null || manager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED, so a read-only mount does
     * not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPendingStart and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPendingStart = false;
            return;
        }
        progressPendingStart = true;
    }

    /**
     * Also clears any stored request, so a later menu creation does not show old progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPendingStart = false;
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Refreshes the title, time, ticker and buttons from the service, but only for this screen's
     * playlist. The title is read again only when the cached title view is null, which is the case
     * after onStop or playTrackAt. The ticker is started only while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot and asks the manager to write it to
     * the JSON file. This runs after a load and in onStop.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.action.SAVE", null, this, Radio266294_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266294_playlist.json");
        Radio266294_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Here the parameter named groupId is the row position. Each entry uses that position as its
     * item id and an action code as its group id: 6 info, 1 to 3 the ringtone types, 4 share, 11
     * download, 12 add to cache, 13 cancel, 19 remove. onContextItemSelected reads them back the
     * same way.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int groupId) {
        if (playlist != null && playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev516441.app867202.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its switch, matching the check in
            // setAudioAs.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_share);
            }
            // Cache entries appear only for downloadable items while the cache service is
            // connected: remove when a file is cached, cancel while queued or downloading, and
            // otherwise download plus add to cache.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_download);
                    menu.add(12, groupId, 0, com.mivorio.dev516441.app867202.R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev516441.app867202.R.string.Radio266294_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev516441.app867202.R.array.activity_000_classes);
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
     * Handles the return from the write-settings screen. If the grant now holds and a request is
     * pending, the flow moves on to the storage step; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set; -1 in either means the request was already dropped.
                if (!(pendingPermissionType == -1 || pendingItemIndex == -1)) {
                    requestStoragePermissionFor(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bottom controls. Play, pause and stop go to the service as intents. Prev and
     * next go to the service only when it holds this playlist; otherwise they just move the local
     * current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev516441.app867202.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play continues from the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev516441.app867202.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev516441.app867202.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev516441.app867202.R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev516441.app867202.R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev516441.app867202.R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE, based on the saved mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev516441.app867202.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev516441.app867202.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev516441.app867202.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the local
                // playlist, or OFF when there is none.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev516441.app867202.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev516441.app867202.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev516441.app867202.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu choices. The item id is the row position and the group id is the
     * action, as set in onCreateContextMenu. An item id of -1 and any unknown group go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // For ringtone, notification and alarm, the write-settings grant is checked first and
            // storage permission second; each step hands over to the next.
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share sends plain text from describeTrack through ACTION_SEND, and falls back to the
            // app name when the text is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(com.mivorio.dev516441.app867202.R.string.listening_to, AppInfo.getAppName(this, artResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", description);
                        } else {
                            Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play. The play PendingIntent is built first and passed as the autoplay
            // intent. Each PendingIntent gets a new RequestCodes.next() code, so it is not merged
            // with an earlier one. The play intent names the track index, playlist id, manager
            // prefix and title, and carries a second PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playData = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                        playData.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
                        playData.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playData.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playData.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio266294_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playData.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio266294_PlaylistManager.buildLoadIntent(this, "Radio266294_playlist.json");
                        playData.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playData, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the call goes to it directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Add to cache queues the download without autoplay, either directly or through a
            // DOWNLOAD intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is
            // playable.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's saved progress. If the row belongs to the service's playlist, the
            // player is reset as well; otherwise only the cache's progress is set to zero, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires up the controls and the list, restores saved state, and then gets a playlist, either
     * from the manager service or by building it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev516441.app867202.R.string.Radio266294_activity_title);
        // Inflate the playback controls shown at the bottom of the screen
        ViewStub bottomBarStub = (ViewStub) findViewById(com.mivorio.dev516441.app867202.R.id.music_controls);
        if (bottomBarStub != null) {
            bottomBarStub.setLayoutResource(com.mivorio.dev516441.app867202.R.layout.radio_controls);
            // View.NO_ID (-1) lets the inflated view keep the id from its own layout.
            bottomBarStub.setInflatedId(-1);
            View stubView = bottomBarStub.inflate();
            if (stubView == null) {
                bottomBarStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev516441.app867202.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app867202.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev516441.app867202.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Each of these views must exist in the layout, because the result of findViewById is used
        // without a null check.
        for (int id : new int[]{com.mivorio.dev516441.app867202.R.id.prev, com.mivorio.dev516441.app867202.R.id.next, com.mivorio.dev516441.app867202.R.id.indicator_shuffle, com.mivorio.dev516441.app867202.R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev516441.app867202.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artResId == -1) {
            artResId = AppInfo.getAppId(this);
        }

        // Set when the saved state had the info dialog open or an info fetch running; it forces a
        // max age of zero on the playlist load below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
            progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extras apply only to a fresh launch; after recreation, -1 means none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification does not start auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, no new request is sent and this screen waits for the
        // manager's broadcast. On a fresh start the expandable flags are computed here, and an
        // expansion already running shows progress.
        if (Radio266294_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, com.mivorio.dev516441.app867202.R.array.Radio266294_track_types, com.mivorio.dev516441.app867202.R.array.Radio266294_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio266294_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.hasResourceTracks(this, com.mivorio.dev516441.app867202.R.array.Radio266294_track_types, com.mivorio.dev516441.app867202.R.array.Radio266294_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Zero while the info dialog is or was showing; otherwise 86,400,000 ms, which is
                // 24 hours.
                long maxPlaylistAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.action.LOAD", null, this, Radio266294_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266294_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(loadIntent);
            } else {
                // Without expandable tracks, the playlist is built synchronously from the four
                // resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio266294/radio_playlist_1";
                Playlist.PlaylistExpander expander2 = expander.withResources(this, com.mivorio.dev516441.app867202.R.array.Radio266294_track_files, com.mivorio.dev516441.app867202.R.array.Radio266294_track_titles, com.mivorio.dev516441.app867202.R.array.Radio266294_track_descriptions, com.mivorio.dev516441.app867202.R.array.Radio266294_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                playlist = expander2.build();
                setupRecyclerAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev516441.app867202.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme colors until a palette swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The progress dialog is later removed with removeDialog, so
     * it is built again every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev516441.app867202.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev516441.app867202.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev516441.app867202.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling gives up the fetch: the task is cancelled and the pending item
                // cleared, so onSaveInstanceState stores nothing to restart.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept
     * only when refreshNeeded holds, and any progress requested earlier is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev516441.app867202.R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev516441.app867202.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.mivorio.dev516441.app867202.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev516441.app867202.R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.mivorio.dev516441.app867202.R.id.refresh);
            if (progressPendingStart) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev516441.app867202.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev516441.app867202.R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; binding is undone in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu actions. The repeat items fall through to super when there is no
     * playlist, and the shuffle items apply the mode but still let super see the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        boolean handled = true;
        switch (item.getItemId()) {
            case com.mivorio.dev516441.app867202.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev516441.app867202.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.mivorio.dev516441.app867202.R.id.share:
                // Share text uses the service's now-playing text, unless it is the no_track
                // placeholder, followed by the current item's URI. Without a service track it uses
                // describeTrack on the local current item, and as a last resort the app name.
                // Example: text "T" and URI u give listening_to("T") + " " + u.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev516441.app867202.R.string.no_track))) {
                        description = getString(com.mivorio.dev516441.app867202.R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(com.mivorio.dev516441.app867202.R.string.listening_to, AppInfo.getAppName(this, artResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                break;
            case com.mivorio.dev516441.app867202.R.id.refresh:
                // The scroll position is saved before the playlist is replaced, so
                // setupRecyclerAdapter can restore it afterwards.
                saveListPosition();
                requestPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.mivorio.dev516441.app867202.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev516441.app867202.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev516441.app867202.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev516441.app867202.R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case com.mivorio.dev516441.app867202.R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case com.mivorio.dev516441.app867202.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position every time the screen is left.
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info it sets the title, with a
     * placeholder when empty, and shows or hides each of the five sections together with its
     * heading and divider. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev516441.app867202.R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.artist_text);
                // Every section follows the same rule: a null or empty value hides the heading,
                // divider and text; otherwise all three are shown with the text filled in.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its
                            // content and its height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetcher by item kind. Live streams use StreamInfoTask unless the URL is
            // the recorded failure, which shows empty info at once. Assets use AssetInfoTask on a
            // descriptor opened from the playlist folder. Anything else uses HttpInfoTask. The
            // task is stored so the cancel listener and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadCallback loader = new Radio266294$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback loader = new Radio266294$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(loader);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        // Asset path example: folder "Radio266294/radio_playlist_1" and URI
                        // "a.mp3" give "Radio266294/radio_playlist_1/a.mp3", while an empty folder
                        // leaves the URI as it is. The fixed folder is used when there is no
                        // playlist.
                        String folder = playlist != null ? playlist.folder : "Radio266294/radio_playlist_1";
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        // AssetManager.openFd throws IOException for missing assets and for assets
                        // stored compressed in the package. Both cases show the item's own title
                        // and description.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // The fetch state is cleared before the fallback is posted, so the cancel
                        // listener and onSaveInstanceState find no running fetch.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio266294$17(this, item));
                        }
                    }
                    return;
                }
                HttpInfoTask task = new HttpInfoTask(loader);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio266294$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. Request codes 1 to 3 map to ringtone types 1, 2 and 4, and the
     * work runs only when the first result is PERMISSION_GRANTED (0). An empty result array, as
     * when the request is interrupted, does nothing. The pending fields are cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(pendingItemIndex, 1);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(pendingItemIndex, 2);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAs(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and fetch state, the menu flags and the title under the keys onCreate
     * reads. The scroll offset is saved only while the dialog is showing, read live from its
     * scroll view; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.mivorio.dev516441.app867202.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPendingStart);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services if needed, registers the three local receivers, and
     * brings the controls in line with whatever the service is already doing.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 1);
            // Set immediately, so a repeated onStart does not bind again before the connection
            // arrives.
            cacheBound = true;
        }
        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // sets it to null, so every start is matched by one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the sync task, unbinds both services (including a bind still waiting), unregisters the
     * receivers and stops blinking. The cached title and seek bar views are dropped, so the next
     * start looks them up again and rereads the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio266294_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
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
        if (blinkTask != null) {
            blinkTask.stop();
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A bar color of -1 means no swatch and keeps the current background. The accent is passed on
     * even when it is -1, and applyToolbarColor turns that into the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int accentColor) {
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev516441.app867202.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev516441.app867202.R.layout.audio_main);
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's shared playlist
     * with repeat OFF and the saved shuffle mode, match it with the service and rebind the list.
     * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops the
     * progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean msgForService = true;
                // Computed against the old playlist, before it is replaced: the service gets the
                // new list when it has none or already holds this screen's list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    msgForService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio266294_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    savePlaylistToFile();
                    if (msgForService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Controls are refreshed, and blinking starts when the service is paused on
                    // the new list.
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpansion();
                return;
            }
            if ("com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean msgForService2 = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    msgForService2 = false;
                }
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = getPlaylistMode();
                Playlist p2 = Radio266294_PlaylistManager.getSharedPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (msgForService2) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is over either way, so the progress action is removed even when no
                // playlist arrived.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev516441.app867202.Radio266294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets the time. Stopped resets progress, shows play
                // and clears a real title. Playing syncs everything again, which restarts the
                // ticker. Paused shows play and starts blinking. The rows are redrawn after any
                // state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev516441.app867202.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(com.mivorio.dev516441.app867202.R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra is 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position2 = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position2));
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Real text that arrives while the
                // service is stopped is blanked, unless the current title is already the
                // placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(com.mivorio.dev516441.app867202.R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev516441.app867202.R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR acts here: its message, when present, replaces the title.
            if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Matches every playlist row's cache record against the disk and against the service's
     * playback. It runs once per cache-service connection, is cancelled in onStop, and returns
     * whether it changed anything so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio266294 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isModified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean fileCacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // canSync is true when the service is playing this playlist; otherwise
                    // AudioItem.empty() is what each row is compared with.
                    boolean canSync = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = canSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    isModified = false;
                    // isCancelled is checked before each row, so a cancel takes effect within one
                    // item.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.matches(currentItem);
                            if (activity.audioCacheService.isItemReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Disk check: a record marked available loses that mark when
                                // caching is off or its file is gone. A DOWNLOADED record that is
                                // not marked available becomes available if the file exists, and
                                // otherwise goes back to NONE.
                                if (cacheItem.available) {
                                    if (!(fileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are queued again. Rows marked PLAYING or
                                // STREAMING that are not the service's current track become
                                // STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!canSync || !isSameTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    isModified = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service. When the service is neither playing nor paused,
                            // the row is left as it is.
                            if (canSync && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                isModified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk check runs.
                    int len = activity.playlist.size();
                    isModified = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (fileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(isModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only if the task was not cancelled, reported a change, and the list still
            // exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
