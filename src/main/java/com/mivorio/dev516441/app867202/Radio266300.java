/*
 * Runs a playlist screen for a radio station list: it builds or loads the playlist, shows it in a
 * RecyclerView, and plays it through a bound AudioService while AudioCacheService tracks
 * downloads. onCreate either builds the playlist from resource arrays or asks
 * Radio266300_PlaylistManager to load it, and PlaylistManagerReceiver adopts the result later.
 * onStart binds both services and registers three local-broadcast receivers, and onStop saves,
 * cancels, unbinds and unregisters them in turn. audioConnection shares the playlist with the
 * service and may auto-play once, while cacheConnection starts CacheRefreshTask to check cache
 * entries against files on disk. Context-menu actions drive a ringtone permission flow through the
 * shared fields permissionRequestCode and pendingRingtoneType, plus downloads, playback commands
 * and managed track-info dialogs.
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
import android.graphics.Color;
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

public class Radio266300 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the per-track context menu; each entry's item id carries the track position.
     * The ringtone, notification and alarm groups also serve as runtime-permission request codes,
     * so onRequestPermissionsResult can switch on them.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_CACHE_GROUP = 11;
    private static final int MENU_NO_CACHE_GROUP = 12;
    private static final int MENU_CANCEL_CACHE_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAY_AND_CACHE_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_REPLAY_GROUP = 18;
    private static final int MENU_DELETE_CACHED_GROUP = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult checks for it before resuming the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static final String TAG = "Radio266300";
    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND, and to the load intent
     * that is attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILE = "Radio266300_playlist.json";
    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go to the activity's own preferences
     * in saveListState; the keys after them go into the instance-state Bundle.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final long ONE_DAY = 86400000L; // 86400000 msecs = 1 day
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * GETTING_TRACK_INFO_DIALOG is a progress dialog and TRACK_INFO_DIALOG shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * True when the resource arrays hold tracks that the playlist manager must expand. It decides
     * whether onCreate sends a LOAD request, whether onStop saves the playlist and whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists, so
     * onCreateOptionsMenu can start the spinner once the item is inflated; survives recreation in
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
     * clears refreshMenuItem.
     */
    private boolean needRefresh;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppId; later passed to
     * AppInfo.getAppName when building share text that has no track name.
     */
    int defaultColor = -1;
    /**
     * Together with pendingRingtoneType, holds one ringtone request while a permission dialog or
     * the settings screen is open; -1 in both means nothing is pending. Every path that ends the
     * request resets both.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds a track index rather than a RingtoneManager type, as handleRingtonePermission and
     * onRequestPermissionsResult pass it on as the track number.
     */
    private int pendingRingtoneType = -1;
    /**
     * True only for a fresh launch not opened from a notification. When the service connects or
     * the playlist view refreshes, track 0 plays if the service is free, and the flag is then
     * cleared so this happens once.
     */
    private boolean autoPlayPending;
    private static boolean flagEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh launch, -1
     * otherwise; it takes precedence over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist shown in the list. It can be replaced by the instance the service already
     * holds, so both sides then share one object and its current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Background pass over cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Set only by audioConnection callbacks and cleared in onStop; used with serviceBindRequested
     * to avoid binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind again and onStop unbinds even if
     * onServiceConnected has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set true right after bindService in onStart as well as on connection, so onStop unbinds a
     * request that has not connected yet.
     */
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Flag that the blink runnable flips on each tick, so successive ticks alternate between
     * showing and hiding the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; track-info
     * results and error paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before
     * showDialog(GETTING_TRACK_INFO_DIALOG), read by onPrepareDialog to choose a fetch, and saved
     * in instance state so a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch currently running; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while TRACK_INFO_DIALOG is open; cleared by its OK button or by cancelling, and saved
     * so the dialog contents and scroll position come back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects; nothing shown here sets it.
     */
    private TrackInfoLoader pendingCacheHandle;
    /**
     * Compared with a live stream's uri in isNewBadHtml and kept in the saved state; volatile so a
     * write from one thread is seen by readers on another.
     */
    volatile String lastBadHtml;

    // Toggles the time text on and off to draw attention to it while paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is looked up lazily by setTimeText, so a tick can run before it
            // exists; in that case the tick does nothing and the flag does not flip.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it, and posts itself again 1000 ms later only while the
     * service reports playing, so the loop stops by itself after a pause or stop. updatePlaybackUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            // The seek bar is cached lazily; onStop sets it to null so the next tick looks it up
            // again in the current layout.
            if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when no track is loaded; any other value is in
                // milliseconds and is formatted by TimeFormatter for the time text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // No track loaded
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Rescheduling through the view's own postDelayed ties the next tick to that
                // view's message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // No seek bar in the layout: only the time text is updated and the next tick is
                // posted on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // No track loaded
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266300_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connection for AudioService; on connect it shares the playlist with the service and then
     * makes the one-time auto-play decision.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference from which get() returns the service; that value can be
            // null, hence the null checks that follow.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before any playlist is handed over, so the screen shows the service's state
            // only if the service already holds this playlist.
            updatePlaybackUi();

            // If we're paused start the blinking
            if (audioService != null && isServicePlayingCurrentPlaylist()) {
                // Restarts the blink on reconnect when the service is paused on this playlist,
                // since the Paused broadcast may have arrived while no receiver was registered.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Nothing more to do without a playlist, for example while the playlist manager is
            // still loading; PlaylistManagerReceiver hands the playlist over later.
            if (playlist == null || audioService == null) return;
            // If the service holds no playlist or an empty one, ours is given to it. If it holds
            // one with the same tracks, its instance is adopted here and in the adapter so both
            // share the current index and state.
            final Playlist cur = audioService.getPlaylist();
            if (cur == null || cur.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else {
                // The service already holds this playlist, so share its instance
                boolean same = playlist.isSameAs(cur);
                // When the service holds a different non-empty playlist, nothing is handed over,
                // so its playback goes on and this screen's receivers ignore its broadcasts.
                if (same) {
                    playlist = cur;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(cur);
                    }
                }
            }
            // Auto-play may start only when the service is stopped, or is paused on another
            // playlist. Example: the user paused this list's third track and reopens the screen;
            // isSameAs is true, so nothing restarts.
            boolean mayAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // An explicit track from the launching intent wins over the default track 0; both
            // markers are cleared whether or not playback started, so each launch tries once.
            if (autoPlayTrack >= 0) {
                if (mayAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Default auto-play of the first track for a fresh launch.
                if (mayAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it selects the cache file, asks for this
     * screen's cache data and starts the reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service comes from the same binder type as the audio service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchFile runs before requestLoad, so the load is requested after the service has
            // selected its shared cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad(TAG + "_cache.dat");
            // A new task is made on each connect; it reads the activity's fields directly, so its
            // activity field is set before execute.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Radio266300.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };

    /**
     * Builds the share text for one item: title, then album, artist and the item's year field in
     * parentheses, then the uri. Example: title "Song", empty album, artist "Band", year "1999"
     * and a uri gives "Song (Band, 1999) " plus the uri. With no title the uri is used alone; with
     * a null item the text inside the listening_to format string is empty.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        String album = "";
        String artist = "";
        String shoutcast = "";
        boolean useAlbum = false;
        boolean useArtist = false;
        boolean useShoutcast = false;

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                album = item.album;
                artist = item.artist;
                shoutcast = item.year;
                useAlbum = album != null && album.length() > 0;
                useArtist = artist != null && artist.length() > 0;
                useShoutcast = shoutcast != null && shoutcast.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, and a comma is placed only between the parts present.
                if (useAlbum || useArtist || useShoutcast) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (useShoutcast) {
                            title += ", ";
                            title += shoutcast;
                        }
                    } else if (useArtist) {
                        title += artist;
                        if (useShoutcast) {
                            title += ", ";
                            title += shoutcast;
                        }
                    } else if (useShoutcast) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                // The uri is appended after the details and separated by one space.
                if (item.hasUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title, use the URL
                title = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format string, so the returned text
        // holds at least that string's own text.
        return getString(R.string.listening_to, title);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED adopts, syncs and saves the playlist;
     * NOT_LOADED starts an expansion; EXPANDED adopts the expanded playlist and stops the spinner;
     * ERROR stops the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service has no playlist or the same one as ours
                boolean wasPlaying = true;
                // Evaluated against the old playlist, before the field is replaced below. True
                // when the service exists and either has no playlist or has one with the same
                // tracks; it only decides whether the new playlist is pushed to the service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                // Repeat is reset to OFF for every loaded playlist. Shuffle comes from
                // getPlaylistMode, which reads it before the field is replaced and so falls back
                // to the old playlist's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the playlist through a static slot rather than in the
                // broadcast; a null slot leaves the current playlist untouched.
                Playlist loaded = Radio266300_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes first, so the service's current index and state are copied in
                    // before refreshPlaylistView redraws the list and makes any auto-play
                    // decision.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // Saving happens only in the LOADED branch; the EXPANDED branch saves nothing
                    // itself, since expandPlaylist asks the manager to save after expanding.
                    if (wasPlaying) {
                        // Hand the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If we're paused start the blinking
                    if (audioService != null && isServicePlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist starts a fresh expansion from the resource
                // arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service has no playlist or the same one as ours
                boolean wasPlaying = true;
                // Same test as the LOADED branch, also made against the old playlist before it is
                // replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // With a null result the old playlist stays, but the spinner is still stopped
                // below.
                Playlist loaded = Radio266300_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        // Hand the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was produced, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra, if present, must be a PlaylistStatus constant name, since
                // valueOf throws IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses leave it as is.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the service's playback position into the given playlist and then hands it to the
     * service. Both callers pass the playlist field itself, so this.playlist and the parameter are
     * the same object here. Does nothing without a service or playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // With no playlist in the service there is no state to copy, so the new playlist is
            // just handed over.
            Playlist cur = audioService.getPlaylist();
            if (cur != null) {
                Playlist.prepare();
                // Pass the playlist as an Object so the check covers dynamic playlist changes, like download status
                boolean same = cur.isEqualTo(this.playlist);
                // Playlists that are already equal need no index fixing; only the player state is
                // copied.
                if (!same) {
                    // Different tracks: return without calling setPlaylist, so the service keeps
                    // its own playlist and playback.
                    boolean sameTracks = cur.isSameAs(playlist);
                    if (!sameTracks) {
                        return;
                    }
                    // The service's index is trusted only if the item there is still the one it is
                    // playing; otherwise the playing item is searched in the new playlist, first
                    // as an item and then by uri. Example: service index 2 but the item at 2
                    // differs, the playing item is found at 5, so index 5 is set.
                    int curIndex = cur.getCurrentIndex();
                    if (curIndex == -1 || !AudioItem.areSame(cur.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curIndex = playlist.indexOf(item);
                            if (curIndex == -1) {
                                // Try it by URL
                                curIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            curIndex = -1;
                        }
                    }
                    // An index of -1 or out of range is rejected, leaving the playlist's own index
                    // unchanged.
                    if (playlist.isValidIndex(curIndex)) {
                        playlist.setCurrentIndex(curIndex);
                    }
                }
                // The playback state is copied even when the indices were already equal.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Runs for an equal playlist and after index fixing, but not after the early return.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the audio service's local broadcasts: state, position, now-playing text, track
     * change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @SuppressWarnings("EnumerationCanBeConvertedToSwitch")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds a playlist with the same tracks as
            // this one, so playback of another list never changes this screen.
            boolean showUi = isServicePlayingCurrentPlaylist();

            if (!showUi) {
                // Not playing our playlist so nothing to show
                return;
            }

            // The STATE extra must hold a PlaybackState constant name, since valueOf throws on any
            // other string.
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            // Make sure the timeCurrentView is visible
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause shows the play button and starts the blinking; the last position stays
                    // on the seek bar.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Simple way to draw attention to timeCurrentView when paused
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // A new track is being prepared: show its now-playing text, show the pause
                    // button, stop any blinking and reset the progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            // Make sure the timeCurrentView is visible
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stop resets progress to zero, shows the play button and ends the blinking so
                    // the time text stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            // Make sure the timeCurrentView is visible
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // If we're showing an error message then stopping should not erase it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared whenever the saved status text is anything
                            // other than the no-track string; when it already equals that string
                            // it is left unchanged.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the adapter can show each row's new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in milliseconds, with 0 used when the
                // extra is missing; it updates the seek bar if present and always the time text.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. When the service is
                // stopped and the status text is something other than no-track, an empty title is
                // shown instead of the new text.
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // If we're showing an error message then stopping should not erase it
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title and, through setTrackTitle, becomes
                // the saved status text; a missing message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Entry point for a ringtone request once writing settings is allowed. The request code and
     * track index are kept in fields, because the rationale dialog and the system permission
     * result come back later. With storage permission already granted, the ringtone is set at once
     * and both fields are reset.
     */
    private void handleRingtonePermission(int requestCode, int ringtoneType) {
        // requestCode is one of the ringtone, notification or alarm menu groups; the same value
        // comes back as the permission result's requestCode.
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // Storage write permission is needed before SetRingtoneService is started; without it
        // nothing is set until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says the user refused before;
            // otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need this permission before requesting it
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used, so the callback's
                                // requestCode matches the menu group that started the request.
                                ActivityCompat.requestPermissions(Radio266300.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining ends the request, so both pending fields go back to
                                // -1.
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also ends the request.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio266300.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held: permissionRequestCode was just set to requestCode, so the
            // switch maps the menu group to a RingtoneManager type and sets it for the track.
            int type;
            switch (permissionRequestCode) {
                case MENU_RINGTONE_GROUP:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(ringtoneType, type); // ringtoneType == trackNum
                    break;
                case MENU_NOTIFICATION_GROUP:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(ringtoneType, type);
                    break;
                case MENU_ALARM_GROUP:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(ringtoneType, type);
                    break;
                default:
                    break;
            }

            // We're done. We have what we came for.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and every other state count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means the device cannot
     * ring, which hides and blocks the ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates one track and starts SetRingtoneService for it. The checks run in order: storage
     * mounted, playlist present, valid index with an item, not a live stream, and a phone for the
     * ringtone type. Each failure shows a long toast instead.
     */
    private void setRingtoneFromItem(int trackNum, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {
                    // A live stream has no fixed audio to save, so it is refused for every
                    // ringtone type.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start a ringtone setter service
                        Intent intent = new Intent(Radio266300.this, SetRingtoneService.class);
                        // The item, the playlist's asset folder and the RingtoneManager type go to
                        // the service; its result arrives as a broadcast that SetRingtoneReceiver
                        // is registered for.
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio266300.this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(Radio266300.this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to a display name for toast messages; only the ringtone,
     * notification and alarm types are accepted.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default:
                // Every caller shown passes one of the three types above, so this branch is not
                // reached from this class.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so only newer releases ask
     * Settings.System.canWrite.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int permissionId, int itemIndex) {
        // The request is stored first, because its continuation happens in onActivityResult after
        // the settings screen returns.
        permissionRequestCode = permissionId;
        pendingRingtoneType = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen where the user allows this app to modify
                        // system settings; the result comes back under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is a fixed string, so it must stay equal to the
                        // installed application's package name for the right settings page to
                        // open.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        // Both buttons share one listener, which tells them apart by the which argument.
        showPermissionDialog(message, listener, cancelListener);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The same listener is set on OK and Cancel, and a separate cancel listener covers
        // back-press or touching outside the dialog.
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * requestCode is the menu group stored by handleRingtonePermission. A grant sets the ringtone
     * for the stored track; a refusal does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant is read from the first result only, as each request asks for one permission; an
        // empty result array counts as refused.
        switch (requestCode) {
            case MENU_RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are reset after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Continues a ringtone request after the write-settings screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The grant is checked again with canWriteSettings rather than read from resultCode.
            if (canWriteSettings()) {
                // Continue with the request that needed the settings permission
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    // With write access granted the request continues into the storage-permission
                    // step, which may open another dialog.
                    handleRingtonePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                // Still no write access: the request is dropped.
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs: the system calls onCreateDialog once per id and then onPrepareDialog on
     * each showDialog until removeDialog drops the instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                // The progress dialog is removed after every fetch, so each request builds a new
                // one and onPrepareDialog starts a new fetch each time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch with interruption allowed and removes
                        // the dialog, so a later request starts fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation once closed.
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills TRACK_INFO_DIALOG from the trackInfo fields, or starts the right fetch for
     * GETTING_TRACK_INFO_DIALOG.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Contents are written only while showingTrackInfo is set, which showTrackInfo does
            // just before showDialog and the saved state restores.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a separator line and a text view; all three are shown only when the
                // text is non-empty and are set to GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog is laid out; a scrollTo
                        // made before layout would have no content height to scroll within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch depends on the item: live streams use StreamInfoTask, assets use
            // AssetInfoTask on a file descriptor, and anything else uses HttpInfoTask on the uri.
            // Each task is stored in trackInfoTask so it can be cancelled.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is fetched only when its uri differs from lastBadHtml; otherwise
                    // the dialog opens at once with ShoutcastInfo.empty().
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Radio266300$15 callback = new Radio266300$15(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Passing ShoutcastInfo.empty() makes showTrackInfo skip the stream status
                    // block and use the item title alone.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Non-stream items share one callback object built from the activity and the item.
                pendingTrackInfoItem = item;
                Radio266300$16 callback = new Radio266300$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // Assets are read from the playlist's folder, or from the fixed radio
                        // playlist folder when there is no playlist.
                        String folder = playlist != null ? playlist.folder : "Radio266300/radio_playlist_10";
                        // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                        // folder leaves the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                        // getAssets().openFd throws IOException when the asset cannot be opened as
                        // a file descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio266300$17(this, item));
                        }
                        return;
                    }
                }
                HttpInfoTask httpTask = new HttpInfoTask(callback);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // Reached only when no pending item exists, for example if onPrepareDialog runs after
            // the item was cleared.
            if (handler != null) {
                handler.post(new Radio266300$18(this));
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: lastBadHtml null and
     * uri "x" gives true; lastBadHtml "x" and uri "x" gives false. The method only compares and
     * never writes the field.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null) {
            if (html.equals(lastBadHtml)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Receives the fetched details and shows them. The fetch state is cleared at once on the
     * calling thread, and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // gets a new one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // This is an identity check against ShoutcastInfo.empty(). Only a distinct info
                    // object adds the song title and the five-line stream block.
                    if (si != null && si != ShoutcastInfo.empty()) {
                        // line.separator is read from the system properties; on Android it is
                        // normally a single newline.
                        String CRLF = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song"; an empty song title leaves just "Station".
                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CRLF +
                                    CRLF +
                                    si.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status chosen by a non-zero online value,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString((si.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + CRLF +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + CRLF +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + CRLF +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Album, artist and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every fetched item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // The scroll position starts at the top for every new result; only a restored
                    // dialog keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * When ads load late, the banner is shown in the same contentAdLayout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is placed in the manager's
     * static slot before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.SAVE", null, this, Radio266300_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio266300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns the fixed name "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that matches cache entries with files on disk and with what the service is
     * playing. It reads and changes the cache service from a worker thread and returns whether any
     * row needs redrawing; onPostExecute then refreshes the adapter.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Radio266300 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateUi = false;
            boolean playingCurrent;
            boolean enableCaching = false;
            boolean autoDownload = false;
            final Playlist playlist = activity.playlist;
            // Needs both a playlist and a bound cache service; otherwise nothing is changed and
            // false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                // The preferences are read once per run, so a change made during a run takes
                // effect on the next connect.
                enableCaching = CachePreferences.isCacheEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item matters only when the service holds a playlist with the
                    // same tracks; otherwise AudioItem.empty() is used instead of the service's
                    // current item.
                    playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel(true) ends the loop
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Only entries the cache service reports as ready are checked against
                            // files; the play-state update further down runs for every item.
                            if (activity.audioCacheService.isItemReady(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                // An entry marked available keeps that mark only if caching is
                                // enabled and its file exists. Example: with caching disabled,
                                // hasAudioFile stays false and every available entry is marked
                                // unavailable.
                                if (cacheItem.available) {
                                    boolean hasAudioFile = false;
                                    if (enableCaching &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        hasAudioFile = audioFile.exists();
                                    }
                                    if (!hasAudioFile) {
                                        activity.audioCacheService.setItemAvailable(track, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not yet available becomes
                                    // available if its file exists, or is reset to NONE if the
                                    // file is gone; either way the rows are redrawn.
                                    boolean hasAudioFile = false;
                                    if (enableCaching &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        hasAudioFile = audioFile.exists();
                                    }
                                    if (hasAudioFile) {
                                        activity.audioCacheService.setItemAvailable(track, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(track, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }

                                // With auto-download on, a queued entry is sent to the download
                                // queue, but only for downloadable items that are not live
                                // streams.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // Make sure this item is not set to playing if it's no longer playing
                                    if (!playingCurrent || !isCurrent) {
                                        // A PLAYING or STREAMING mark is reset to STOPPED when the
                                        // service is on another playlist or this is not its
                                        // current item, so stale play marks are cleared.
                                        activity.audioCacheService.setItemState(track, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // state as it is.
                            if (playingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(track, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(track, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(track, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no audio service
                    int count = activity.playlist.size();
                    // Without an audio service only the file checks run; there is no play-state
                    // handling.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (activity.audioCacheService.isItemReady(track)) {
                                boolean hasAudioFile = false;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                if (cacheItem.available) {
                                    if (enableCaching &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        hasAudioFile = audioFile.exists();
                                    }
                                    if (!hasAudioFile) {
                                        activity.audioCacheService.setItemAvailable(track, false);
                                    }
                                    else {
                                        // An available entry whose file still exists needs no
                                        // change, so the row is skipped without setting updateUi.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCaching &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        hasAudioFile = audioFile.exists();
                                    }
                                    if (hasAudioFile) {
                                        activity.audioCacheService.setItemAvailable(track, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(track, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    // Entries neither available nor downloaded are left alone and
                                    // do not trigger a redraw.
                                    continue;
                                }
                                // Reached only after an entry was marked unavailable, made
                                // available, or reset to NONE.
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return updateUi;
        }

        /**
         * Runs on the main thread; a cancelled task or a missing list view skips the redraw.
         */
        @Override
        protected void onPostExecute(Boolean updateUi) {
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id, so
     * onContextItemSelected knows which track was chosen.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A row without an item still gets the sound and share entries, under a generic
                // header.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its enable flag and a phone; the other entries depend
            // only on their flags.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for downloadable items while the cache service is bound,
            // and exactly one of three sets is added.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                // A cached file offers removal, a queued or running download offers cancelling,
                // and anything else offers download-and-play plus queue-only.
                if (audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(MENU_DELETE_CACHED_GROUP, position, 0, R.string.audio_context_menu_remove_from_cache);
                }
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_CANCEL_CACHE_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(MENU_CACHE_GROUP, position, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_NO_CACHE_GROUP, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice; the item id is the track position and the group id selects
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // Items with id -1 did not come from this screen's per-track menu and go to the
        // superclass.
        if (track != -1) {
            int cacheActionGroup = item.getGroupId();
            // Track info is handled below: it only stores the item and shows the progress dialog,
            // whose onPrepareDialog starts the fetch.
            if (cacheActionGroup != MENU_TRACK_INFO_GROUP) {
                // Only some of the actions fire the analytics event
                boolean logEvent = false;
                Intent intent;
                String msg;
                switch (cacheActionGroup) {
                    // Sound actions first need write-settings access on API 23 and later, then
                    // storage permission; each step that has to ask the user continues through a
                    // callback.
                    case MENU_RINGTONE_GROUP:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                handleRingtonePermission(MENU_RINGTONE_GROUP, track);
                            }
                            else {
                                requestWriteSettingsPermission(MENU_RINGTONE_GROUP, track);
                            }
                        }
                        break;
                    case MENU_NOTIFICATION_GROUP:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                handleRingtonePermission(MENU_NOTIFICATION_GROUP, track);
                            }
                            else {
                                requestWriteSettingsPermission(MENU_NOTIFICATION_GROUP, track);
                            }
                        }
                        break;
                    case MENU_ALARM_GROUP:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                handleRingtonePermission(MENU_ALARM_GROUP, track);
                            }
                            else {
                                requestWriteSettingsPermission(MENU_ALARM_GROUP, track);
                            }
                        }
                        break;
                    // Shares the chosen track's text through the system chooser for text/plain; a
                    // missing playlist or item shows a toast instead.
                    case MENU_SHARE_GROUP:
                        if (shareMenuEnabled) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(track);
                                if (item1 != null) {
                                    msg = buildListeningText(item1);
                                    if (msg.length() == 0) {
                                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    msg = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                msg = getString(R.string.error_no_playlist);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Download and play afterwards: the cache service gets a PendingIntent that
                    // starts AudioService on this track once the download finishes.
                    case MENU_CACHE_GROUP:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), because PendingIntents that differ only in
                                // extras would otherwise be matched as the same one.
                                int newErrorCode = RequestCodes.next();
                                Playlist playlist = Radio266300.this.playlist;
                                String title = selectedItem.title;
                                // The play intent names the track, the player type, the playlist
                                // id and the manager's action prefix, so the service can find the
                                // playlist when the download ends.
                                Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null,
                                        Radio266300.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", track);
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio266300_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                                }
                                // Make sure we have the right playlist after the load
                                Intent loadIntent = Radio266300_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                // A second PendingIntent reloads PLAYLIST_FILE through the
                                // playlist manager, and is attached to the play intent.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pi = PendingIntent.getService(this, newErrorCode, playIntent, 0);
                                if (pi != null) {
                                    // With the cache service bound, the download is started
                                    // directly; otherwise the service is started with a DOWNLOAD
                                    // intent carrying the same autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        boolean playAfterDownload = true;
                                        audioCacheService.download(selectedItem.uri, false, playAfterDownload, pi);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pi);
                                        startService(cacheIntent);
                                    }
                                    logEvent = true;
                                }
                                else {
                                    msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queue-only download: the same downloadable, non-live checks as above, but
                    // without autoplay.
                    case MENU_NO_CACHE_GROUP:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    case MENU_CANCEL_CACHE_GROUP:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    // Both play groups lead to the same playTrack call.
                    case MENU_PLAY_GROUP:
                    case MENU_PLAY_AND_CACHE_GROUP:
                        playTrack(track);
                        logEvent = true;
                        break;
                    case MENU_PAUSE_GROUP:
                        // Pause and stop are sent only when the service holds this playlist and
                        // the chosen row is its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case MENU_STOP_GROUP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Replay resets the player when the row is the service's current track, and in
                    // every case clears the saved progress when the cache service is bound; rows
                    // are redrawn only if something changed.
                    case MENU_REPLAY_GROUP:
                        if (audioService != null && playlist != null) {
                            boolean updateUi = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(track), 0);
                                }
                                updateUi = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(track), 0);
                                updateUi = true;
                            }
                            if (updateUi) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Removes the cached file through the bound service, or otherwise by starting
                    // the cache service with a DELETE intent.
                    case MENU_DELETE_CACHED_GROUP:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.removeCachedFile(selectedItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }

                if (logEvent) {
                    buildEventName();
                    String name = getActivityTitleForAnalytics();
                }
            }
            else if (playlist != null) {
                // Stores the item for onPrepareDialog and for the saved state before showing the
                // progress dialog.
                AudioItem selectedItem = playlist.getItem(track);
                if (selectedItem != null) {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            // Any per-track choice counts as handled, even when its checks stopped it from acting.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls, buttons, list, restored state, then the
     * playlist source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266300_activity_title);
        // The playback controls live in a separate layout inflated into the stub; the button
        // lookups below depend on this happening first.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // These four ids must exist in the layout, because findViewById's result is used without a
        // null check.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // The list view must exist; refreshPlaylistView, playTrack and the receivers call into it
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppId(this);
        }
        boolean getTrackInfo = false;
        // After recreation the track-info fields, status text and menu flags are restored; a saved
        // pending item means a fetch was running and must start again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            getTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            // The auto-play track is read only on a fresh launch, so recreation after rotation
            // does not start playback again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1) : -1;
            fromNotification = startingIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        // Auto-play of the first track is only for fresh launches not started from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading, either a LOAD request goes out for expandable
        // playlists or the playlist is built right away from the resource arrays.
        if (!Radio266300_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266300_track_types, R.array.Radio266300_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist older than ONE_DAY is treated as stale; while track info is
                // showing or being fetched, a max age of 0 is sent instead.
                long maxAge = !showingTrackInfo && !getTrackInfo ? ONE_DAY : 0;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.LOAD", null, this, Radio266300_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio266300/radio_playlist_10";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio266300_track_files,
                        R.array.Radio266300_track_titles,
                        R.array.Radio266300_track_descriptions,
                        R.array.Radio266300_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, matching the id that expandPlaylist
                // gives.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running; its result reaches PlaylistManagerReceiver after onStart
            // registers it. Only a fresh launch recomputes whether the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266300_track_types, R.array.Radio266300_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the spinner starts; with no menu yet,
            // startRefreshSpinner only sets the deferred flag.
            if (Radio266300_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A white toolbar colour is not used as the controls background; the window colour is still
     * applied to the controls' tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // -1 is also the int value of opaque white (0xFFFFFFFF), so a white windowColor takes the
        // theme-colour path in applyToolbarTheme.
        applyToolbarTheme(windowColor);
    }

    private void applyToolbarTheme(int windowColor) {
        // With no colour given, the primary colour of the toolbar theme is used; if the theme
        // attribute resolves to 0 the previous themeColor stays.
        if (windowColor == -1) {
            // No color given, take it from the toolbar theme
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context color = ThemeUtils.resolveTheme(this, theme);
                this.themeColor = ThemeUtils.getPrimaryColor(color);
            }
        }
        else {
            this.themeColor = windowColor;
        }
        // Set the default to the top color
        this.secondaryColor = this.themeColor;
        // The secondary colour is derived from the theme and the chosen primary colour, falling
        // back to the primary colour when no theme is set.
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context color = ThemeUtils.resolveTheme(this, theme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(color, this.themeColor);
        }
        // Play, pause and stop icons and the title and time texts are tinted with the primary
        // colour; missing views are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; each step
     * checks its own flag or field so repeated starts do not repeat it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries the START action and player type 3; the connection callback then shares
        // the playlist and may auto-play.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The flag is set right after binding, so onStop unbinds even if the connection has not
        // been made yet.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // All three receivers use LocalBroadcastManager, so only broadcasts sent within this app
        // process reach them.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing while no service reference is held; after a restart the earlier reference
        // from before onStop is still used.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending fetch, the track-info dialog contents and scroll offset, the menu flags
     * and the status text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a null key on restore means no fetch
        // was running.
        if (pendingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlayButton = playing && isServicePlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is saved on stop only for expandable playlists, and not while the manager is
     * already saving. unbindService runs whenever a bind was requested, even before
     * onServiceConnected arrives.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is still saving, so two saves of the same file do not overlap.
        if (playlistExpandable && !Radio266300_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check; the task is
        // dropped so the next connect starts a new one.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // The cache service is unbound before the audio service; each connection is released at
        // most once, and its flag is reset for the next onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBindRequested) {
            // Close the connection to the service
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Receivers are unregistered and set to null, so onStart creates and registers new ones.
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
        // The blinking stops while hidden; a paused service restarts it on the next connect.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Cached views are dropped so the next updates look them up again; a null trackTitleView
        // also makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled before the activity goes away, so no result arrives
        // for a dead screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped only here, not in onStop.
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ads refresh on restart only for expandable playlists.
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
    public void onPause() {
        super.onPause();
        // The list position and the playlist's player state and index are saved every time the
        // screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Preferences file shared by the audio screens for the shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", mode);
    }

    /**
     * Picks the shuffle mode by priority: the saved preference, then the playlist's own mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The saved string must be a ShuffleMode constant name, since valueOf throws on any other
        // value.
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

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 if none was
     * saved.
     */
    private void restoreListScroll() {
        // Remembered between launches of the app
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences returns a file private to this activity class, so the saved index is kept
        // per screen and survives app restarts.
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // RecyclerView reports -1 when no row is fully visible, so 0 is stored in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            // Remembered between launches of the app
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it, and
     * starts the spinner; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio266300_PlaylistManager.class);
        // An empty playlist with this screen's folder, modes and id goes into the manager's static
        // slot; the intent carries only resource ids and the file name.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio266300/radio_playlist_10";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist rawPlaylist = playlistExpander.build();
        Radio266300_PlaylistManager.setCurrentPlaylist(rawPlaylist);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266300_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266300_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266300_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266300_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts at once, or is deferred until the refresh menu item exists.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll, and, with a bound
     * service, makes the same one-time auto-play decision as audioConnection.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        // The adapter is created once; later refreshes only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this, this,
                            playlist,
                            R.layout.audio_list_row_radio266300));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring the scroll on every refresh moves the list back to the saved row after each
        // load or expansion.
        restoreListScroll();

        // Without a playlist or service the auto-play markers stay set for the service connection
        // to use.
        if (playlist != null && audioService != null) {
            // Play happens only if the service is stopped, or paused on another playlist; the
            // track marker is cleared either way.
            if (autoPlayTrack >= 0) {
                // Check if the playlist is the same as the one in the audio service
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // Check if the playlist is the same as the one in the audio service
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            // Reached after either branch, so one attempt clears the pending flag whether or not
            // playback started.
            autoPlayPending = false;
        }
    }

    /**
     * True when a service is held and its playlist has the same tracks as this one, whatever the
     * playback state.
     */
    private boolean isServicePlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is only recorded;
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Also set when the refresh item was removed, so the spinner would start if a later
            // menu keeps the item.
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the toolbar menu, sets up or removes the share and refresh items, and starts a
     * deferred spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed; otherwise it is
        // removed and its reference cleared so spinner calls only set the flag.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu creation is finished by the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Act on the toolbar menu item just pressed
        boolean handled = false;

        // Handles toolbar choices; when handled stays false the superclass decides.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Repeat choices apply only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the refresh brings the user back
                // to the same row.
                saveListState();
                expandPlaylist();
                buildEventName();
                String name = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing text plus the current uri when the
            // service has a track, otherwise from the playlist's current item, and finally falls
            // back to the app name.
            case R.id.share:
                String text = "";
                // The no-track string is not shared as a title; the uri can still be added on its
                // own.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the name of the track playing
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem cur = audioService.getCurrentItem();
                    if (cur != null && cur.hasUri()) {
                        // Append the url
                        if (text.length() > 0)
                            text += " ";
                        text += cur.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            // Always shows the no-current-track toast; no scrolling is done here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Applies a repeat mode to the service, then to the playlist, stores it under REPEAT_MODE and
     * shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Written with commit, so the choice is on disk when the method returns.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE where getPlaylistMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist cur = null;
        if (audioService != null) {
            cur = audioService.getPlaylist();
        }
        if (cur != null) {
            cur.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing separate toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Handles the control buttons: play, pause, stop, previous, next, shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        String eventName = "";
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service and then sends PLAY with the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(intent);

                buildEventName();
                eventName = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to it; otherwise only the
            // local index moves and the rows are redrawn, with no playback.
            if (isServicePlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle between normal and shuffle
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getPlaylistMode reports.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through the three choices
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Example: a
            // playlist at ONE_TRACK moves to ALL_TRACKS and shows the repeating-all message; with
            // no playlist the cycle starts from OFF.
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

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // across recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The time view is looked up on first use and cached; if the layout has none, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored; any other
     * position plays that row.
     */
    @Override
    public final void onItemClick(int positon) {
        if (positon < 0) {
            return;
        }

        playTrack(positon);

        buildEventName();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the playlist, then starts it through the service. Nothing plays while no
     * service reference is held or the adapter has no item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The list adapter must already be set, as the item is taken from it rather than from the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            // The playlist is handed to the service before the PLAY intent is sent, so the track
            // index refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
                startService(intent);

                // Refresh the track title on the next updateUI
                trackTitleView = null;
                // With a kept reference but no live binding, for example after onStop, the play
                // intent is reused to bind again, and the connection callback refreshes the
                // controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons, but only while the service holds this
     * playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServicePlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached, so playTrack and onStop
                // clear the cache to force a rewrite.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // Starts the one-second progress loop while playing; it stops by itself once the
                // service stops playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons reflect the service's playing flag even when no track is loaded.
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

}
