/*
 * Runs a radio playlist screen whose track list, transport buttons and row menus are backed by a
 * bound AudioService for playback and a bound AudioCacheService for downloads. The playlist is
 * built from resource arrays or obtained from the Radio246058_PlaylistManager service, which takes
 * a template through its static shared-playlist slot and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Services are bound and receivers registered in onStart and released in
 * onStop. A launch auto-play request is consumed by whichever of setupAdapter or the playback
 * connection first sees both a playlist and a service.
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
 * Registers itself as the click listener of the transport buttons and, through PlaylistAdapter
 * (setupAdapter passes this three times), as the row click and row context-menu listener, so every
 * user action on the screen arrives at onClick, onItemClick or onCreateContextMenu and
 * onContextItemSelected.
 */
public class Radio246058 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * AUTO_PLAY_TRACK and FROM_NOTIFICATION are extras read from the launch intent in onCreate;
     * the other keys name Bundle entries written in onSaveInstanceState and read back in onCreate,
     * so a key changed here must match on both sides or the saved value is lost.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Extra carrying a zero-based playlist index in play intents sent to the audio service, both
     * for direct playback and inside the PendingIntent that plays a track after its download
     * finishes.
     */
    private static final String TRACK_INTENT = "com.mivorio.dev516441.app867202.extra.TRACK_INDEX";
    /**
     * Static helper shared by all instances and consulted only by isParentReachable.
     */
    private static MivorioActivity.ReachabilityChecker themeHelper = new MivorioActivity.ReachabilityChecker();
    private static boolean defaultEnabled = true;
    private boolean alarmSoundEnabled;
    /**
     * Toggles the elapsed-time view while playback of this playlist is paused; started by
     * startBlinking and stopped by stopBlinking and onStop.
     */
    private BlinkTimer blinkTask;
    /**
     * Visibility the next blink tick applies; flipped on every tick, so consecutive ticks
     * alternate shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Set true as soon as bindService is called for the cache in onStart, not only once connected,
     * so onStop unbinds even a connection that is still pending.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * showingTrackInfo is true while the details dialog (id 2) should be up, pendingTrackItem is
     * the track whose info the progress dialog (id 3) is fetching, and trackInfoTask is that
     * fetch; the first two survive recreation through the instance state, and the task is
     * cancelled in onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml: a live stream whose URL equals it skips the stream-info fetch and
     * shows empty stream details. Being volatile, a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound turns true only when the playback connection is established; serviceStarted
     * records that bindService was already called, so onStart and playTrack do not bind twice
     * while the connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private TrackInfoLoader cacheBinding;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean shareEnabled;
    /**
     * Set on a fresh launch that did not come from a notification; asks that track 0 be played
     * once a playlist and the service are both available, unless an explicit autoPlayTrackIndex
     * takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the title view by setTrackTitle, saved as StatusText so the title survives
     * recreation, and compared with the no_track string when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private PlayerType audioPlayerType;
    /**
     * Set when a refresh indicator was requested before the options menu existed;
     * onCreateOptionsMenu replays showRefreshAction once the refresh item is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    private int themeColor;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept at all; true only when the playlist can be expanded
     * from resource tracks.
     */
    private boolean needRefreshAction;
    private int themeColorAlt;
    /**
     * True when Playlist.hasResourceTracks reports expandable tracks; selects the
     * load-through-manager path in onCreate and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Track index requested by the launch intent, or -1 for none; reset to -1 as soon as it is
     * consumed so it cannot play twice.
     */
    private int autoPlayTrackIndex;
    private ImageButton stopButton;
    private boolean shareVisible;
    int accentColor;
    private int toolbarColor;
    /**
     * Context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) and row index carried
     * across the asynchronous write-settings and storage-permission steps; -1 in either means no
     * request is outstanding.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private Playlist playlist;
    /**
     * Created in onCreate; recyclerView is dereferenced without null checks by playTrack, onClick
     * and the receivers, so those rely on onCreate having run.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Single Toast reused by showToast so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Created in the constructor, which runs on the main thread, so Runnables posted here run on
     * the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler;
    /**
     * Contents of the track-info dialog, filled by setTrackInfoFields and rendered in
     * onPrepareDialog; trackInfoScrollY is the dialog's scroll offset, saved so a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int screenRotation;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels the rest of the class tests for (no accent colour yet, no pending
     * request, no auto-play index) and builds the Runnables and ServiceConnections once, so the
     * same instances are passed to every bind, unbind and post call for the whole life of the
     * activity.
     */
    public Radio246058() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.audioPlayerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder colour until the toolbar theme colours are applied.
        this.themeColor = -536870913;
        this.themeColorAlt = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.screenRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Playback connection: fetches the service, reconciles its playlist with this activity's,
        // and may start the pending auto-play.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service instance comes from the binder's serviceRef; the null checks that
                // follow cover a reference that yields null.
                Radio246058.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio246058.this.serviceBound = true;
                Radio246058.this.updateNowPlayingUi();
                // When the service is already paused on this playlist, the elapsed time starts
                // blinking straight away instead of waiting for a Paused broadcast.
                if (Radio246058.this.audioService != null && Radio246058.this.isPlaylistPlaying() && Radio246058.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio246058.this.startBlinking();
                }
                // If the service holds a non-empty list that isSameAs this one, the activity
                // adopts the service's instance so both share one current index and state; if the
                // service holds none or an empty one, this activity's list is handed over. A
                // different non-empty list is left in place.
                if (Radio246058.this.playlist != null && Radio246058.this.audioService != null) {
                    Playlist servicePlaylist = Radio246058.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio246058.this.playlist.isSameAs(servicePlaylist)) {
                            Radio246058.this.playlist = servicePlaylist;
                            Radio246058.this.audioService.playerType = 3;
                            Radio246058.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio246058.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio246058.this.audioService.setPlaylist(Radio246058.this.playlist);
                        Radio246058.this.audioService.playerType = 3;
                        Radio246058.this.audioService.setAutoPlay(false);
                    }
                    // Auto-play may interrupt only a stopped service, or one paused on another
                    // list. Example: a service paused on this same playlist gives false, so the
                    // paused track is not restarted; one paused on another screen's list gives
                    // true.
                    boolean mayAutoPlay = Radio246058.this.audioService.isStopped() || (Radio246058.this.audioService.isPaused() && !Radio246058.this.playlist.isSameAs(Radio246058.this.audioService.getPlaylist()));
                    // An explicit index wins over the generic request for track 0; both are
                    // cleared whether or not playback started, so a later reconnection cannot
                    // trigger them again.
                    if (Radio246058.this.autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            Radio246058.this.playTrack(Radio246058.this.autoPlayTrackIndex);
                        }
                        Radio246058.this.autoPlayTrackIndex = -1;
                        Radio246058.this.autoPlayPending = false;
                    } else if (Radio246058.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Radio246058.this.playTrack(0);
                        }
                        Radio246058.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio246058.this.serviceBound = false;
            }
        };
        // Cache connection: selects the cache files by name and starts a CacheSyncTask to
        // reconcile each track's cache record, replacing the task reference so onStop cancels the
        // latest one.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio246058.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio246058.this.cacheBound = true;
                // switchFile runs before requestLoad, and both run before the sync task reads any
                // cache item.
                Radio246058.this.audioCacheService.switchFile("audio_cache.dat");
                Radio246058.this.audioCacheService.requestLoad("Radio246058_cache.dat");
                Radio246058.this.cacheTask = new CacheSyncTask();
                Radio246058.this.cacheTask.activity = Radio246058.this;
                Radio246058.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio246058.this.cacheBound = false;
                Radio246058.this.cacheBinding = null;
            }
        };
        // Blink tick: alternates VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the view's layout
        // space, so the controls around it do not shift while it blinks.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio246058.this.timeCurrentView != null) {
                    if (Radio246058.this.blinkVisible) {
                        Radio246058.this.timeCurrentView.setVisibility(0);
                    } else {
                        Radio246058.this.timeCurrentView.setVisibility(4);
                    }
                    Radio246058.this.blinkVisible = !Radio246058.this.blinkVisible;
                }
            }
        });
        // Once-a-second progress loop: reads the service position, shows it on the seek bar and
        // time view, and reposts itself only while the service reports playing, so pausing or
        // stopping ends the loop without an explicit removal.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio246058.this.audioService != null) {
                    if (Radio246058.this.seekBar == null) {
                        Radio246058.this.seekBar = (SeekBar) Radio246058.this.findViewById(R.id.seekbar);
                    }
                    if (Radio246058.this.seekBar != null) {
                        int position = Radio246058.this.audioService.getPosition();
                        // A position of -1 means the service has none; the time then reads 0:00.
                        if (position != -1) {
                            Radio246058.this.seekBar.setProgress(position);
                            Radio246058.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio246058.this.seekBar.setProgress(position);
                            Radio246058.this.setTimeText("0:00");
                        }
                        if (Radio246058.this.audioService.isPlaying()) {
                            // Posted on the seek bar when it exists and on the time view
                            // otherwise, so the loop needs only one of the two views.
                            Radio246058.this.seekBar.postDelayed(Radio246058.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    // No seek bar in the layout: only the time text is updated and the loop
                    // reposts on the time view.
                    int position = Radio246058.this.audioService.getPosition();
                    if (position != -1) {
                        Radio246058.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio246058.this.setTimeText("0:00");
                    }
                    if (Radio246058.this.audioService.isPlaying()) {
                        Radio246058.this.timeCurrentView.postDelayed(Radio246058.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * An argument of -1 resolves the primary colour from the toolbar_theme attribute, keeping the
     * previous themeColor (the constructor's placeholder on first call) if the attribute is
     * absent; any other value is used as given. The result tints the play, pause and stop icons
     * with SRC_IN, which replaces their colour but keeps their shape, and colours the title and
     * time text.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            this.themeColor = themeColor;
        }
        // themeColorAlt starts equal to themeColor and is replaced by the toolbar theme's
        // secondary colour, which itself falls back to themeColor, when that theme exists.
        this.themeColorAlt = this.themeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.themeColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.themeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play and pause are mutually exclusive: pause is VISIBLE (0) only when the service is playing
     * and holds this playlist, otherwise play is VISIBLE and pause GONE (8). Example: the service
     * playing another screen's list still shows play here.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE (0); a
     * device reporting no phone radio gets false, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // The saved shuffle mode, else the playlist's, else the service's, else sequential.
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED; any other state, read-only included,
     * counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With a refresh item, its action view is expanded to show progress and the pending flag
     * cleared; without one, because the menu is not yet created, progressRunning stays true so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        boolean progressPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
        this.progressRunning = progressPending;
    }

    /**
     * Collapses the indicator if the item exists and always clears the pending flag, so a later
     * menu creation does not show it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays: a template
     * carrying folder, saved shuffle mode, repeat OFF and this class name as id goes into the
     * shared slot, then the EXPAND intent names the four arrays and the JSON file to save
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which hides the refresh indicator shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246058_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246058/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template is stored before startService, so it is in place before the EXPAND intent
        // can be handled.
        Radio246058_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246058_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246058_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246058_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246058_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246058_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the row listeners stay
     * attached; then restores the saved scroll position and consumes a pending auto-play when the
     * service is already bound. Without a RecyclerView nothing happens and the auto-play stays
     * pending.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio246058));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play here starts playback only when the service is stopped, or is
            // paused on another list. In every other case the request is still consumed: the index
            // is reset to -1 and the flag cleared.
            if (this.autoPlayTrackIndex >= 0) {
                boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences stored under a fixed file name and holding PLAYLIST_MODE and REPEAT_MODE; unlike
     * getPreferences, which is keyed by the activity class, any component opening this name sees
     * the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", 0);
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences; commit writes synchronously, so the values are on disk before
     * onPause returns. A list with no fully visible row yields -1, stored as 0.
     */
    private void saveScrollState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * False for a null URL or one equal to lastBadHtml; onPrepareDialog uses it to decide whether
     * a live stream's info is fetched.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty path whose resolved cache location
     * exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Builds share text: the title followed by the non-empty ones of artist, album and year in
     * parentheses, then the URI when the item has one, all placed into the listening_to string.
     * Example: title Song, artist Band, year 1999 and no album give Song (Band, 1999); with no
     * title only the URI is used; with neither, an empty string is formatted in.
     */
    private String getTrackDisplayText(AudioItem track) {
        String displayText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = track.artist != null && track.artist.length() > 0;
                boolean hasAlbum = track.album != null && track.album.length() > 0;
                boolean hasYear = track.year != null && track.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + track.artist;
                        if (hasAlbum) {
                            text = text + ", " + track.album;
                        }
                        if (hasYear) {
                            text = text + ", " + track.year;
                        }
                    } else if (hasAlbum) {
                        text = text + track.album;
                        if (hasYear) {
                            text = text + ", " + track.year;
                        }
                    } else if (hasYear) {
                        text = text + track.year;
                    }
                    title = text + ")";
                }
                if (track.hasUri()) {
                    // title is non-empty at this point, so the separating space is always added
                    // before the URI.
                    displayText = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    displayText = title;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                displayText = track.uri;
            }
        }
        return getString(R.string.listening_to, displayText);
    }

    /**
     * Looks the time view up once and caches it; a layout without it makes this a no-op.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Maps permission request codes to sound types: 1 to 1 (ringtone), 2 to 2 (notification sound)
     * and 3 to 4 (alarm sound), the values getSoundTypeName accepts. A grant result of 0 is
     * PERMISSION_GRANTED; an empty result array, given when the request is interrupted, does
     * nothing. The pending code and index are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Records the request first because the permission answer comes back asynchronously through
     * onRequestPermissionsResult, which reads the index from pendingRequestType. Without
     * WRITE_EXTERNAL_STORAGE, a rationale dialog precedes the system prompt when Android asks for
     * one; with it, the sound is set at once and the pending values cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one; only
                        // the positive path keeps the pending values, because the system prompt
                        // still needs them.
                        switch (which) {
                            case -2:
                                Radio246058.this.pendingRequestCode = -1;
                                Radio246058.this.pendingRequestType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio246058.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio246058.this.pendingRequestCode);
                                return;
                            default:
                                Radio246058.this.pendingRequestCode = -1;
                                Radio246058.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio246058.this.pendingRequestCode = -1;
                        Radio246058.this.pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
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
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream, and that a ringtone (type 1) is not set on a device without telephony; each
     * failure shows a long toast (duration 1). Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be separate
     * objects, then persists its name so getPlaylistShuffleMode returns it first next time. The
     * toast appears only for a non-empty message, so menu selections pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist currentPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, while the activity's own playlist field is set
     * directly; the name is persisted as REPEAT_MODE and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then on the positive button opens the system write-settings screen for
     * this package with request code 50; onActivityResult picks the flow up again. Cancel or the
     * negative button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio246058.this.pendingRequestCode = -1;
                        Radio246058.this.pendingRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        Radio246058.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio246058.this.pendingRequestCode = -1;
                        Radio246058.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio246058.this.pendingRequestCode = -1;
                Radio246058.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Code 50 is the write-settings screen started in requestWriteSettingsPermission. When the
     * grant is now present and a request is pending, the flow continues to the storage-permission
     * step with the stored code and index; otherwise the pending values are dropped. Every result
     * still goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null or empty text; creates the Toast lazily with short duration (0) and reuses it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncSharedPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index syncing is skipped when the service's list already equals this activity's
                // list, which at both call sites is the list just passed in.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service holding a different list keeps it: the method returns without
                    // handing over the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // service's current item; otherwise the item is looked up in the new list, by
                    // item first and by URI second. Example: the current track moved from index 4
                    // to 2 in the reloaded list, so indexOf gives 2 and that becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246058_activity_title);
    }

    /**
     * Lower-cases the activity type, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fromNotification;
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246058_activity_title);
        // Inflates radio_controls in place of the stub; setInflatedId(-1), which is View.NO_ID,
        // keeps the id declared in that layout, and the stub is hidden when inflation yields
        // nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Each transport button is looked up once and routed to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // findViewById is dereferenced directly, so these four ids must exist in the inflated
        // layout or onCreate throws a NullPointerException.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppId(this);
        }
        // Restores the track-info state; trackInfoPending also becomes true when an info fetch was
        // in flight, which later forces a zero max age on the playlist load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh launch, so a recreated activity does not
            // replay the requested track.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }
        // Generic auto-play of track 0 is requested only on a fresh launch that did not come from
        // a notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading: an expandable playlist is loaded asynchronously
        // from the JSON file, with the reply arriving in PlaylistManagerReceiver; otherwise the
        // playlist is built synchronously from the resource arrays and the adapter set up at once.
        if (!Radio246058_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246058_track_types, R.array.Radio246058_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; while a track-info dialog is shown or pending, 0 is
                // passed instead.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.action.LOAD", null, this, Radio246058_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246058_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246058/radio_playlist_14";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio246058_track_files, R.array.Radio246058_track_titles, R.array.Radio246058_track_descriptions, R.array.Radio246058_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                this.playlist = resources.build();
                setupAdapter();
            }
        } else {
            // The manager is already busy: expandability is recomputed only on a fresh launch,
            // since a restored state already holds it, and the refresh indicator is shown if an
            // expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246058_track_types, R.array.Radio246058_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio246058_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors resolve colours from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the playback service with BIND_AUTO_CREATE (1) and marks it started so a second
     * onStart or playTrack does not bind again before the connection arrives; the cache service is
     * bound the same way. Each receiver is registered only while its field is null and the field
     * is set back to null in onStop, pairing every register with one unregister.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.audioPlayerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, 1);
            this.cacheBound = true;
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Uses whatever service reference is still held from an earlier connection; a fresh
        // connection calls this again in onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * The track-info scroll offset is read from the live dialog only while it is showing;
     * otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the three receivers and
     * stops blinking. Cached title and seek-bar views are dropped so they are looked up again, and
     * the refresh indicator is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio246058_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // serviceStarted covers a bind that has not yet connected; clearing both flags lets the
        // next onStart bind again.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info fetch with interruption, then drops the pending item and the
     * service reference before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refresh saves the scroll position before asking for an expansion; repeat items need a
     * playlist and fall through to super without one; share builds text from the service's
     * now-playing text and URI, or from the playlist's current item. Items not handled here go to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getTrackDisplayText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent through startService with the service's own stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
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
        saveScrollState();
        this.retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play first gives the service this playlist, then sends the play action with the current
     * index (0 without a playlist). Prev and next go through the service only when it holds this
     * list; otherwise they only move the local selection and redraw the list, without starting
     * playback.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra(TRACK_INTENT, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the effective mode, saved preference included, so the toggle flips what
                // the user last chose.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat mode cycles on from the playlist's current one.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Order is OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each announced by a toast; any
                // other value leaves the mode unchanged.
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
    }

    /**
     * Negative positions, such as an adapter's no-position value -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group and the row index in the item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and for
     * downloadable items with a bound cache either 19 remove, 13 cancel, or 11 download and 12 add
     * to cache. An invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // A cached file offers removal, a queued or downloading item offers cancellation, and
            // anything else offers download and caching.
            if (audioItem != null && audioItem.isDownloadable() && this.audioCacheService != null) {
                CacheItem.CacheState state = this.audioCacheService.getCacheItem(audioItem.uri).state;
                if (this.audioCacheService.hasCachedFile(audioItem.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * The item id holds the row index, so -1 means the item did not come from the row menu and
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The selected track becomes pendingTrackItem and the progress dialog (3) is shown;
            // onPrepareDialog starts the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemIndex);
                    if (infoItem != null) {
                        this.pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            // Sound options chain two grants: without write-settings access the system screen
            // comes first, and onActivityResult then continues to the storage permission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String trackDisplayText = getTrackDisplayText(audioItem);
                            String shareText = trackDisplayText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : trackDisplayText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download-then-play: builds a PendingIntent that plays this index with the playlist
            // id, manager prefix, title and a nested PendingIntent for reloading the playlist, and
            // hands it to the cache service, or to a DOWNLOAD intent when unbound, to fire after
            // the download. Live streams and non-downloadable items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        return true;
                    }
                    // Fresh request codes keep the two PendingIntents distinct: their identity
                    // ignores extras, so with flags 0 a matching earlier one would be returned
                    // with its old extras.
                    int playRequestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra(TRACK_INTENT, itemIndex);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246058_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Radio246058_PlaylistManager.loadIntent(this, "Radio246058_playlist.json");
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
                return true;
            // Add to cache only queues the download; the DOWNLOAD intent fallback sets AUTOPLAY
            // false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the service holds this playlist and the row
            // is playable.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Group 18 resets progress: when the service holds this list and the row is playable,
            // the player is reset too; in either branch the cache record's progress becomes 0 if
            // the cache is bound, and the list is redrawn only after such a change.
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean changed = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.resetPlayer();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                    changed = true;
                }
                if (!changed) {
                    return true;
                }
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) {
                    return true;
                }
                adapter.notifyDataSetChanged();
                return true;
            // Removes the cached file directly, or through a DELETE intent when the cache service
            // is unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.removeCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * LOADED and EXPANDED adopt the shared playlist with repeat OFF and the saved shuffle mode,
     * sync it to the service and refresh the list; NOT_LOADED falls back to an expansion; an ERROR
     * with status ERROR_EXPANDING hides the refresh indicator; SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldUpdateService;
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so it compares the service's list
                // with the old one: the service is updated when it has no list or holds the old
                // one, and left alone when it is null or plays something else.
                if (Radio246058.this.audioService == null || (Radio246058.this.audioService.getPlaylist() != null && !Radio246058.this.audioService.getPlaylist().isSameAs(Radio246058.this.playlist))) {
                    shouldUpdateService = false;
                } else {
                    shouldUpdateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = Radio246058.this.getPlaylistShuffleMode();
                Playlist sharedPlaylist = Radio246058_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio246058.this.playlist = sharedPlaylist;
                    Radio246058.this.playlist.repeatMode = repeatMode;
                    Radio246058.this.playlist.shuffleMode = playlistShuffleMode;
                    Radio246058.this.syncSharedPlaylist(Radio246058.this.playlist);
                    Radio246058.this.setupAdapter();
                    // A loaded list is saved back at once; the expanded one is not, the EXPAND
                    // intent having carried SAVE_AFTER_EXPANDING true.
                    Radio246058.this.savePlaylist();
                    if (shouldUpdateService) {
                        Radio246058.this.audioService.setPlaylist(Radio246058.this.playlist);
                        Radio246058.this.audioService.playerType = 3;
                    }
                    Radio246058.this.updateNowPlayingUi();
                    if (Radio246058.this.audioService != null && Radio246058.this.isPlaylistPlaying() && Radio246058.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio246058.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built from the resources.
                Radio246058.this.expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio246058.this.audioService == null || (Radio246058.this.audioService.getPlaylist() != null && !Radio246058.this.audioService.getPlaylist().isSameAs(Radio246058.this.playlist))) {
                    shouldUpdateService = false;
                } else {
                    shouldUpdateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = Radio246058.this.getPlaylistShuffleMode();
                Playlist sharedPlaylist = Radio246058_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio246058.this.playlist = sharedPlaylist;
                    Radio246058.this.playlist.repeatMode = repeatMode;
                    Radio246058.this.playlist.shuffleMode = playlistShuffleMode;
                    Radio246058.this.syncSharedPlaylist(Radio246058.this.playlist);
                    Radio246058.this.setupAdapter();
                    if (shouldUpdateService) {
                        Radio246058.this.audioService.setPlaylist(Radio246058.this.playlist);
                        Radio246058.this.audioService.playerType = 3;
                    }
                }
                Radio246058.this.hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio246058.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The shared slot is filled before the SAVE intent is started, as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.action.SAVE", null, this, Radio246058_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246058_playlist.json");
        Radio246058_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Selects the index in the activity's playlist, then fetches the item through the adapter;
     * with no adapter, no item at that index or no service, only the selection changes. Otherwise
     * the service gets the playlist and a play action with the index, and trackTitleView is
     * cleared so updateNowPlayingUi rewrites the title.
     */
    private void playTrack(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(TRACK_INTENT, index);
            startService(intent);
            this.trackTitleView = null;
            // Not yet bound: the play intent itself is used to bind, and the UI update waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.playbackConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Runs only while the service holds this playlist. The title is rewritten only when the cached
     * title view is null, the time shows the position or 0:00, the progress loop starts while
     * playing, and the buttons follow the playing state.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Means the service holds this playlist by isSameAs, whatever its playback state; paused and
     * stopped count too.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The view is made VISIBLE again because the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Zeroes the seek bar and time, looking the bar up once if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * statusText is updated even when the view is missing, so the saved title stays current.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts the sound-type codes 1, 2 and 4; any other value throws IllegalArgumentException.
     * Example: setAsSound on a live stream with type 4 puts the alarm_sound name into its toast.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameResId);
    }

    /**
     * Share shows as an action (2 is SHOW_AS_ACTION_ALWAYS) with a share icon, or is removed when
     * hidden; refresh is kept only with needRefreshAction, and an indicator requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * -1 means no toolbar colour was found, so the controls background is left alone; the title
     * text colour goes to applyThemeColors, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Id 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo. Id 3 is an
     * indeterminate progress dialog whose cancel stops the fetch, clears the pending item and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio246058.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio246058.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio246058.this.trackInfoTask != null) {
                            Radio246058.this.trackInfoTask.cancel(true);
                            Radio246058.this.trackInfoTask = null;
                            Radio246058.this.pendingTrackItem = null;
                            Radio246058.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For 3, picks a fetch for pendingTrackItem: live streams with a new URL use StreamInfoTask, a
     * live stream matching lastBadHtml shows at once with ShoutcastInfo.empty(), assets use
     * AssetInfoTask on an opened file descriptor, anything else uses HttpInfoTask on the URI.
     * Without a pending item a Radio246058$18 is posted. For 2, the stored fields are written into
     * the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio246058$15(this, trackItem));
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = trackItem;
                    Radio246058$16 listener = new Radio246058$16(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Radio246058/radio_playlist_14";
                            // Assets sit under the playlist folder: folder
                            // Radio246058/radio_playlist_14 and URI a.mp3 give
                            // Radio246058/radio_playlist_14/a.mp3; a null or empty folder leaves
                            // the URI as the whole path.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio246058$17(this, trackItem));
                            }
                            return;
                        }
                    }
                    HttpInfoTask httpTask = new HttpInfoTask(listener);
                    this.trackInfoTask = httpTask;
                    httpTask.execute(new String[]{trackItem.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Radio246058$18(this));
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // A missing title falls back to track_has_no_title; each other section is shown only
            // with non-empty text and otherwise hidden with GONE (8), heading and separator
            // included.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // Posted so the scroll runs after the dialog's layout, when the content height
                    // is known; done only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio246058.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; back presses and
     * outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called with the fetched data; clears the task and pending item at once, then on the UI
     * thread removes the progress dialog, fills the fields, resets the scroll to the top and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio246058.this.removeDialog(3);
                    Radio246058.this.setTrackInfoFields(track, shoutcastInfo);
                    Radio246058.this.trackInfoScrollY = 0;
                    Radio246058.this.showingTrackInfo = true;
                    Radio246058.this.showDialog(2);
                    Radio246058.this.isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * With stream info other than ShoutcastInfo.empty(), compared by reference, the title gets the
     * current song after a blank line and the stream text lists status, listeners, peak, maximum
     * and bitrate one per line. Example: track Station A with song Song Two gives Station A, a
     * blank line, Song Two. Artist, album and year are always emptied, so their dialog rows are
     * hidden.
     */
    private void setTrackInfoFields(AudioItem track, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? track.title + property + property + shoutcastInfo.getSongTitle() : track.title;
            shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + property
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + property
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + property
                    + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            this.trackInfoTitle = track.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update title,
     * buttons, blinking and progress, then redraw the list; position changes move the seek bar and
     * time; now-playing text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio246058.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio246058.this.audioService != null) {
                            Radio246058.this.setTrackTitle(Radio246058.this.audioService.getNowPlayingText());
                        }
                        Radio246058.this.updateControlVisibility(true);
                        Radio246058.this.stopBlinking();
                        if (Radio246058.this.seekBar != null) {
                            Radio246058.this.seekBar.setProgress(0);
                        }
                        Radio246058.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio246058.this.resetProgress();
                        Radio246058.this.updateControlVisibility(false);
                        Radio246058.this.stopBlinking();
                        // Stopping clears the title unless it already shows no_track.
                        if (Radio246058.this.statusText != null && !Radio246058.this.statusText.equals(Radio246058.this.getString(R.string.no_track))) {
                            Radio246058.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio246058.this.updateNowPlayingUi();
                        Radio246058.this.updateControlVisibility(true);
                        Radio246058.this.stopBlinking();
                        break;
                    case Paused:
                        Radio246058.this.updateControlVisibility(false);
                        Radio246058.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio246058.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio246058.this.seekBar == null) {
                    Radio246058.this.seekBar = (SeekBar) Radio246058.this.findViewById(R.id.seekbar);
                }
                if (Radio246058.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    Radio246058.this.seekBar.setProgress(seekPosition);
                    Radio246058.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    Radio246058.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; text arriving while stopped, after the title was
                // cleared, is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio246058.this.getString(R.string.no_track);
                } else if (Radio246058.this.audioService != null && Radio246058.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio246058.this.statusText != null && !Radio246058.this.statusText.equals(Radio246058.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio246058.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio246058.this.setTrackTitle(errorMessage);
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
     * Background reconciliation of each playlist row's cache record: an available record whose
     * file is gone or whose cache is disabled becomes unavailable, a downloaded record becomes
     * available or NONE depending on the file, and with a bound service the play state is aligned
     * with the service's current item. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio246058 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean isCacheEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoSyncEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The service's current item is compared only when the service plays this
                    // list. Otherwise AudioItem.empty() is used, and the play-state updates below
                    // are skipped because isPlayingThisPlaylist is false.
                    AudioItem current = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // isCancelled is checked on every row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(current);
                            // Records the cache service does not report ready are left untouched.
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(isCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are enqueued again.
                                if (isAutoSyncEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemState(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only the file checks run, and rows needing no change are skipped
                    // with continue.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (isCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when a change was reported and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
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
}
