/*
 * Shows a radio playlist in a RecyclerView, controls playback through a bound AudioService, and
 * offers actions for each track: track info, setting it as ringtone, notification or alarm sound,
 * sharing, and managing its cached copy through a bound AudioCacheService. The playlist is either
 * built directly from string-array resources in onCreate or supplied by
 * Radio246066_PlaylistManager, which replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the local receivers, and
 * onStop undoes all of it and saves the playlist, so service fields are usable only between a
 * connection callback and onStop. Playback state comes back through AudioServiceReceiver
 * broadcasts and the once-a-second progressRunnable, which update the title, time text, seek bar,
 * play/pause buttons and blink timer. Permission-gated sound actions remember their request in
 * permissionRequestType and permissionRequestItem across the asynchronous settings and permission
 * results.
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

import com.mivorio.dev516441.app867202.Playlist.RepeatMode;
import com.mivorio.dev516441.app867202.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio246066 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs: onCreateDialog builds each one and onPrepareDialog fills it on
     * every showDialog. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog shown while
     * a task fetches details, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO with
     * the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three storage codes double as request types: they are stored in permissionRequestType,
     * passed to requestPermissions, and mapped to RingtoneManager sound types.
     * REQUEST_WRITE_SETTINGS is used only with startActivityForResult and handled in
     * onActivityResult, so it must differ from the storage codes.
     */
    private static final int REQUEST_STORAGE_RING_PERMISSION = 1;
    private static final int REQUEST_STORAGE_SMS_PERMISSION = 2;
    private static final int REQUEST_STORAGE_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group id, while the item id
     * of every entry carries the playlist index of the pressed row, so group ids must stay
     * distinct from each other.
     */
    private static final int MENU_ITEM_RINGTONE_GROUP_ID = 1;
    private static final int MENU_ITEM_NOTIFICATION_GROUP_ID = 2;
    private static final int MENU_ITEM_ALARM_GROUP_ID = 3;
    private static final int MENU_ITEM_SHARE_GROUP_ID = 4;
    private static final int MENU_ITEM_DETAILS_GROUP_ID = 6;
    private static final int MENU_ITEM_PLAY_AND_CACHE_GROUP_ID = 11;
    private static final int MENU_ITEM_CACHE_GROUP_ID = 12;
    private static final int MENU_ITEM_CANCEL_CACHE_GROUP_ID = 13;
    private static final int MENU_ITEM_PLAY_GROUP_ID = 14;
    private static final int MENU_ITEM_PLAY_AGAIN_GROUP_ID = 15;
    private static final int MENU_ITEM_PAUSE_GROUP_ID = 16;
    private static final int MENU_ITEM_STOP_GROUP_ID = 17;
    private static final int MENU_ITEM_STOP_AND_RESTART_GROUP_ID = 18;
    private static final int MENU_ITEM_UNCACHE_GROUP_ID = 19;

    private static boolean initialState = true;
    /**
     * Static, so all instances share it; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ReachabilityChecker parentReachability = new MivorioActivity.ReachabilityChecker();

    private int toolbarColor;
    /**
     * Starts at -1 and is replaced in onCreate with AppInfo.getAppId(this); later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int accentColor0 = -1;
    /**
     * Pending sound request: the type is one of the REQUEST_STORAGE_* codes and the item is a
     * playlist index. Both are set before a dialog, settings screen or permission request starts,
     * and reset to -1 on every final outcome, so onActivityResult and onRequestPermissionsResult
     * can resume the right action; -1 in either means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestItem = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; null until the first
     * bind completes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives, while serviceStarted turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then resets both, so a second onStart before the connection arrives does
     * not bind twice.
     */
    private boolean serviceBound = false;
    private int themeColor = -536870913;
    private int themeAccent = -536870913;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks make repeated onStart calls register each one only once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceStarted = false;
    private AudioCacheService audioCacheService;
    /**
     * Set true immediately after bindService in onStart rather than on connection, so onStop
     * always unbinds a connection that was requested.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created when the cache service connects and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private PendingTaskHolder cacheRequest;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved while the dialog is showing and applied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog, filled by showTrackInfo and carried through
     * the instance-state bundle; a null or empty value hides the matching heading, divider and
     * text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null only from the context menu choice until
     * showTrackInfo or a cancel clears it, and saved as a Parcelable so recreation knows a fetch
     * was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write made on one thread is visible on others. isNewBadHtml compares a
     * stream URI against it, and a live stream whose URI equals it skips the network fetch and
     * shows empty Shoutcast details.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * playerConnection or setupRecyclerAdapter to have both a playlist and a service consumes it
     * and sets it false.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays hold tracks the playlist manager has to expand; it drives the
     * refresh action, the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null when the menu is not created yet or refresh is
     * not needed; showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu replays it, and
     * both helpers clear it once handled.
     */
    private boolean progressRequested;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the bundle so it
     * survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; set by showTrackInfo and cleared by the dialog's
     * OK button or cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; saved in the bundle
     * and compared with the no_track string to decide when to clear the title.
     */
    private String statusText;
    /**
     * Switches that decide which context menu entries onCreateContextMenu adds and which
     * onContextItemSelected honours.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action stays in the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the time display, flipped on each blink tick.
     */
    private boolean blinkState = false;
    /**
     * Used to post work to the UI thread, such as the info dialog swap in showTrackInfo.
     */
    private final Handler handler = new Handler(); // for updating UI
    /**
     * Display rotation recorded at the end of onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1 for none; like autoPlayPending it is
     * consumed once, and it takes precedence over playing track 0.
     */
    private int autoPlayTrack = -1;

    // toggles the current time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so it may still be null
            // here. Each tick shows the view when blinkState is true and hides it when false, then
            // flips the flag, so successive ticks alternate visible and invisible.
            if (Radio246066.this.currentTimeView != null) {
                if (Radio246066.this.blinkState) {
                    Radio246066.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio246066.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio246066.this.blinkState = !Radio246066.this.blinkState;
            }
        }
    });

    /**
     * Builds the UI, restores dialog and menu state from the bundle, reads the launch extras, then
     * chooses how the playlist is obtained: a LOAD request to the playlist manager when the tracks
     * need expanding, a direct build from resources when they do not, or waiting for the manager's
     * broadcasts when it is already busy. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the local receivers and before any later unregister
        // in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar and activity title
        setToolbarTitle(R.string.Radio246066_activity_title);

        // initialize audio controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout. An inflated id of -1 equals
        // View.NO_ID, so the inflated root keeps the id from its own layout; if inflation gives
        // nothing the stub is hidden.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(-1);
            View view = playerStub.inflate();
            if (view == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up only while null; updateControls uses the same
        // lazy lookup, so either may run first.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // These four views are used without a null check, so the layout must contain all of them.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when only row contents change, as on
        // the many notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        if (accentColor0 == -1) {
            accentColor0 = AppInfo.getAppId(this);
        }

        // True when the info dialog was showing or a fetch was under way before recreation; used
        // only below to pick the maximum playlist age.
        boolean showingTrackInfo0;

        // Keys here must match those written in onSaveInstanceState, including the spelling
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = showingTrackInfo0 = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was interrupted, so the dialog counts as active for the
            // age choice below.
            if (this.gettingTrackItem != null) {
                showingTrackInfo0 = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view and statusText.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores the menu-related flags; onCreateOptionsMenu, which runs later, reads them.
            this.progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        } else {
            showingTrackInfo0 = false;
        }

        // get the track to play, if any
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra applies only on first creation; after recreation the value is -1
            // so a rotation does not restart playback.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched fresh from the launcher gives true; launched from the notification
        // gives false; any recreation gives false.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // Three cases: manager idle with expandable tracks sends LOAD, manager idle without them
        // builds the list here, manager busy waits for its broadcasts.
        if (!Radio246066_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Radio246066_track_types,
                    R.array.Radio246066_track_files);
            if (this.playlistExpandable) {
                // menu is not yet created; the refresh action is shown in onCreateOptionsMenu()
                refreshNeeded = true;

                // check if playlist is up to date
                long maxAgeMillis = !showingTrackInfo && !showingTrackInfo0 ? 86400000L : 0L;  //  one day
                // The LOAD request carries the JSON file name and maximum age. Its answer comes
                // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // PlaylistManagerReceiver call loadPlaylist to expand from resources.
                Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.LOAD", null, this,
                        Radio246066_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246066_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                this.startService(serviceIntent);
            } else {
                // don't need to show refresh, just expand items
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder prefixes asset paths in onPrepareDialog and is passed to
                // SetRingtoneService. The four resource arrays are the same ones loadPlaylist
                // sends to the manager.
                expander.folder = "Radio246066/radio_playlist_21";
                Playlist.PlaylistExpander expander2 = expander.withResources(this,
                        R.array.Radio246066_track_files,
                        R.array.Radio246066_track_titles,
                        R.array.Radio246066_track_descriptions,
                        R.array.Radio246066_track_types);
                // Repeat mode always starts OFF, shuffle comes from getShuffleMode, and the id is
                // the class name, as in loadPlaylist, so lists built either way get the same id.
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = this.getShuffleMode();
                expander2.repeatMode = RepeatMode.OFF;
                expander2.id = this.getClass().getName();
                this.playlist = expander2.build();
                // Attaches the list now; if the service is already bound this can also start
                // auto-play.
                this.setupRecyclerAdapter();
            }
        } else {
            // let playlist manager mediate all playlist expansion
            if (savedInstanceState == null) {
                // Only on first creation; after recreation these flags came from the bundle.
                this.playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Radio246066_track_types,
                        R.array.Radio246066_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // if there is work for the playlist manager to do then show the progress bar
            if (Radio246066_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // check if there's an ad to display
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation at this point
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation stays -1 when no default display is returned.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // apply theme colors
        applyThemeColor(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * For the info dialog, each of the five sections is shown with its text when the field is
     * non-empty, and its heading, divider and text are set GONE otherwise. For the progress
     * dialog, it starts the fitting fetch: stream info for a live stream whose URI differs from
     * lastBadHtml, asset info for an asset item, and HTTP info for anything else, storing the task
     * in trackInfoTask so a cancel can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title falls back to the track_has_no_title string, so
                        // the title line is never blank.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern follows for album, year, Shoutcast and
                    // description, with each view null-checked in case the layout lacks it.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position once the dialog is laid out
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting waits until the dialog is laid out, because scrolling an
                            // unmeasured ScrollView has no effect.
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
            case DIALOG_GETTING_TRACK_INFO:
                // A null item gives no fetch to run, so a follow-up is posted to the handler
                // instead.
                if (this.gettingTrackItem != null) {
                    AudioItem item = this.gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        // Only a URI that is non-null and differs from lastBadHtml is queried over
                        // the network.
                        if (isNewBadHtml(item.uri)) {
                            final AudioItem item0 = item;
                            StreamInfoTask.DownloadCallback listener = new Radio246066$15(this, item0);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // With ShoutcastInfo.empty(), showTrackInfo shows the item title and
                            // leaves the Shoutcast section empty, so it is hidden.
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item0 = item;
                        TrackInfoTask.Callback listener = new Radio246066$16(this, item0);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                final String uri;
                                // Example: folder "Radio246066/radio_playlist_21" and uri
                                // "track.mp3" open "Radio246066/radio_playlist_21/track.mp3"; a
                                // null or empty folder opens the uri as given. Without a playlist
                                // the folder used in onCreate serves as the fallback.
                                final String folder = this.playlist != null ? this.playlist.folder : "Radio246066/radio_playlist_21";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + item.uri;
                                } else {
                                    uri = item.uri;
                                }
                                AssetFileDescriptor file = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{file});
                            } catch (final IOException e) {
                                // On open failure the task and item are cleared so nothing looks
                                // pending, and a follow-up for the item is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio246066$17(this, item0));
                                }
                            }
                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(listener);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio246066$18(this));
                    }
                }
                break;
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog; OK and cancel both
     * clear showingTrackInfo, so the saved state no longer reports an open dialog. The progress
     * dialog's cancel listener cancels the running task with interruption, clears the fetch state
     * and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(this.getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task exists; removeDialog discards the managed
                        // instance instead of keeping it for reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The share item is always shown as a toolbar action when shareMenuEnabled is true and removed
     * otherwise. The refresh item is kept only when refreshNeeded, and a progress request made
     * before the menu existed is replayed here. Finishing goes through the superclass overload
     * that takes the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        // refreshMenuItem must be assigned before showRefreshAction, or the call would only set
        // progressRequested again.
        if (this.refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handled items set result true; the rest, including the two shuffle choices, which leave it
     * false, also go to the superclass. Share text comes from the service's now-playing text and
     * URI when it has a track, else from the playlist's current item through describeItem, else
     * from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String message = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(Radio246066.this, R.string.no_current_track, duration).show();
                result = true;
                break;
            // The intent uses the action and class the bound service reports, so it reaches that
            // same service.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager re-expands the list, so
                // setupRecyclerAdapter can restore it when PLAYLIST_EXPANDED arrives.
                this.saveListState();
                this.loadPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Example: now-playing "Song A" and a current item with URI u give the
                    // listening_to text for "Song A", a space, then u; a now-playing text equal to
                    // no_track is skipped and only the URI is used.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    title = describeItem(item2);
                }
                // Any path that produced no text falls back to listening_to with the app name, so
                // the share never sends an empty string.
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, AppInfo.getAppName(this, accentColor0));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // A null message means no toast from these menu choices.
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, message);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, message);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, message);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, message);
                    result = true;
                }
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Play hands the playlist to the service and sends its play action with the playlist's current
     * index, or 0 without a playlist. Previous and next go through the service when it plays this
     * playlist; otherwise they only move the local current index and redraw the list, with no
     * playback. Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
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
            // isPlaylistPlaying also proves audioService is non-null before it is used.
            if (this.isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The adapter reports the row's playlist index; a negative index means no row and is ignored.
     */
    @Override
    public void onItemClick(int viewId) {
        if (viewId < 0) return;

        playTrack(viewId);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row index as its item id and the action as its group id. The ringtone
     * entry needs telephony, and cache entries need a downloadable item and a bound cache service:
     * a cached file offers removal, a queued or downloading item offers cancel, and any other
     * state offers both download-and-play and add-to-cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int viewId) {
        if (this.playlist == null) return;

        if (this.playlist.isValidIndex(viewId)) {
            AudioItem item = this.playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_DETAILS_GROUP_ID, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                menu.add(MENU_ITEM_RINGTONE_GROUP_ID, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION_GROUP_ID, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_ITEM_ALARM_GROUP_ID, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_ITEM_SHARE_GROUP_ID, viewId, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && this.audioCacheService != null) {
                // The cached file check comes first, so a downloaded item offers removal whatever
                // its state says.
                CacheItem.CacheState state = this.audioCacheService.getCacheItem(item.uri).state;
                if (this.audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(MENU_ITEM_UNCACHE_GROUP_ID, viewId, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_ITEM_CANCEL_CACHE_GROUP_ID, viewId, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_ITEM_PLAY_AND_CACHE_GROUP_ID, viewId, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_ITEM_CACHE_GROUP_ID, viewId, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * The item id is the playlist index, and -1 goes straight to the superclass. For sound
     * choices, when settings can be written the storage permission step runs at once; otherwise
     * the write-settings screen is requested first and onActivityResult resumes with the
     * remembered request.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        final int viewId = item.getItemId();
        if (viewId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_ITEM_DETAILS_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(viewId);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackItem to pick the fetch.
                        this.gettingTrackItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_ITEM_RINGTONE_GROUP_ID:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(REQUEST_STORAGE_RING_PERMISSION, viewId);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_STORAGE_RING_PERMISSION, viewId);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION_GROUP_ID:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(REQUEST_STORAGE_SMS_PERMISSION, viewId);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_STORAGE_SMS_PERMISSION, viewId);
                    }
                }
                break;
            case MENU_ITEM_ALARM_GROUP_ID:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(REQUEST_STORAGE_ALARM_PERMISSION, viewId);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_STORAGE_ALARM_PERMISSION, viewId);
                    }
                }
                break;
            case MENU_ITEM_SHARE_GROUP_ID:
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(viewId);
                        if (item2 != null) {
                            String s = describeItem(item2);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, AppInfo.getAppName(this, accentColor0));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_ITEM_PLAY_GROUP_ID:
            case MENU_ITEM_PLAY_AGAIN_GROUP_ID:
                this.playTrack(viewId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Builds a PLAY intent for AudioService with the row index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist file, then wraps it in a
            // PendingIntent. With the cache service bound it goes to its download method;
            // otherwise the same PendingIntent is sent as AUTOPLAY_INTENT in a DOWNLOAD intent
            // with AUTOPLAY true. Live streams are excluded.
            case MENU_ITEM_PLAY_AND_CACHE_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(viewId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // two here, and those from earlier rows, are not treated as the same
                        // PendingIntent and replaced.
                        final int requestCode = RequestCodes.next();
                        Playlist currentList = this.playlist;
                        String itemTitle = item2.title;
                        Intent mediaIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this,
                                AudioService.class);
                        mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", viewId);
                        mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentList.id);
                        }
                        mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio246066_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Radio246066_PlaylistManager.createLoadIntent(this,
                                "Radio246066_playlist.json");
                        mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        final PendingIntent startIntent = PendingIntent.getService(this, requestCode, mediaIntent, 0);
                        if (startIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true, startIntent);
                            } else {
                                Intent downLoadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downLoadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
                                downLoadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                downLoadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", startIntent);
                                this.startService(downLoadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing: directly on the bound cache service, or as a
            // DOWNLOAD intent with AUTOPLAY false when it is not bound.
            case MENU_ITEM_CACHE_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(viewId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item2.uri);
                        } else {
                            Intent downLoadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downLoadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
                            downLoadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            this.startService(downLoadIntent);
                        }
                    }
                }
                break;
            // Deletes the cached copy either directly or through a DELETE intent when the cache
            // service is not bound.
            case MENU_ITEM_UNCACHE_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(viewId);
                    if (item2 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.removeCachedFile(item2.uri);
                        } else {
                            Intent downLoadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downLoadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
                            this.startService(downLoadIntent);
                        }
                    }
                }
                break;
            // Needs the bound cache service; unlike the other cache actions there is no intent
            // fallback.
            case MENU_ITEM_CANCEL_CACHE_GROUP_ID:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(viewId);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Pause and stop act only when this playlist is the service's and the row is its
            // current track; auto-play is turned off before the action is sent.
            case MENU_ITEM_PAUSE_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(viewId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case MENU_ITEM_STOP_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(viewId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // For the current track the player is reset and the saved progress set to 0; for any
            // other row only the saved progress is reset, which needs the cache service. The list
            // is redrawn only when one of these happened.
            case MENU_ITEM_STOP_AND_RESTART_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    boolean stopped = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(viewId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayer();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(viewId), 0);
                        }
                        stopped = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(viewId), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the remembered
     * request through the storage permission step, and a refusal clears it. Every result is then
     * passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.permissionRequestType != -1 && this.permissionRequestItem != -1) {
                        this.requestStoragePermissionFor(this.permissionRequestType, this.permissionRequestItem);
                    }
                } else {
                    // clear request
                    this.permissionRequestType = -1;
                    this.permissionRequestItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant calls setMediaAsSound with the remembered row and the sound type for the code; an
     * empty grantResults, as when the request is interrupted, counts as a denial. The pending
     * request is cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_RING_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsSound(this.permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_SMS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsSound(this.permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsSound(this.permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // clear request
        this.permissionRequestType = -1;
        this.permissionRequestItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The scroll offset is read from the live view only while
     * the info dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Reads the player type, binds AudioService with its START action and the cache service,
     * registers the three local receivers, then refreshes the playback UI. Each step is guarded,
     * so a second onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playbackSource = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarted) {
            // Set before the bind completes, so onStop still unbinds if it runs before the
            // connection arrives.
            this.serviceStarted = true;
            Intent mediaIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            mediaIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            this.bindService(mediaIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            // LocalBroadcastManager matches categories, so a broadcast carrying CATEGORY_DEFAULT
            // still reaches this filter.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            myFilter.addAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            myFilter.addAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            myFilter.addAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            myFilter.addAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, myFilter);
            }
        }
        // Does nothing until audioService is set, which is why the connection callback calls it
        // again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position and player state are saved on every pause, which also keeps them current
     * before onStop.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListState();

        this.retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reverses onStart: saves the playlist unless the manager is already saving, cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the blinker. It then drops
     * the title and seek bar references so the lazy lookups refetch them, and collapses the
     * refresh progress, which also clears progressRequested.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio246066_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(cacheConnection);
            this.cacheBound = false;
        }

        // Unbinding when only serviceStarted is set still works, because bindService was already
        // called with this connection.
        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(playerConnection);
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
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        // Release references to views
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * The info task is cancelled and the fetch state and service reference dropped before the
     * superclass finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;

        // release service object
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio246066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
     * this one; AudioServiceReceiver, updatePlaybackUi and updateControls all gate on it.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Example: a null href gives false; an href equal to lastBadHtml gives false; any other href
     * gives true.
     */
    private boolean isNewBadHtml(String href) {
        final String html = href;
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then on the UI thread swaps the progress dialog for the info dialog.
     * With real Shoutcast data the title is the item title, two line separators and the song title
     * when present, and the Shoutcast section holds five lines: online or offline status, current
     * and unique listeners, peak, maximum and bitrate. Otherwise only the title is set and the
     * Shoutcast text is empty, so its section is hidden. Artist, album and year are always
     * emptied, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info0) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                ShoutcastInfo info = info0;
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String newLine = System.getProperty("line.separator");
                    // info is compared by reference with ShoutcastInfo.empty().
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online status string.
                        trackInfoShoutcast = getString((info.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons call okListener, which tells them apart by the button constant it receives; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Below Android M the permission needs no runtime grant, so the result is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE; a device
     * reporting NONE gives false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            available = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return available;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing volume counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there; any
     * other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int viewId) {
        // remember the request so it can be resumed in onActivityResult()
        this.permissionRequestType = requestType;
        this.permissionRequestItem = viewId;

        // ask for the WRITE_SETTINGS permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        // cancel request
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestItem = -1;
            }
        };
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * With the storage permission already granted, the request type is mapped to a sound type, the
     * sound is set at once and the request cleared. Otherwise the system permission request is
     * made, directly or after a rationale dialog, and the result arrives in
     * onRequestPermissionsResult with the request type as its code.
     */
    private void requestStoragePermissionFor(
            final int requestType,final int viewId)  {

        // remember the request so it can be resumed later
        this.permissionRequestType = requestType;
        this.permissionRequestItem = viewId;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // don't request permission until we explain why it's needed
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio246066.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            default:
                                // cancel request
                                permissionRequestType = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                    }
                };
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // An unknown request type leaves -1, so nothing is set, but the request is still
            // cleared.
            int soundType = -1;
            switch (requestType) {
                case REQUEST_STORAGE_RING_PERMISSION:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case REQUEST_STORAGE_SMS_PERMISSION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case REQUEST_STORAGE_ALARM_PERMISSION:
                    soundType = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (soundType != -1) {
                this.setMediaAsSound(viewId, soundType);
            }

            // clear request
            this.permissionRequestType = -1;
            this.permissionRequestItem = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and a phone exists when a ringtone is wanted; each failure shows its own
     * toast. Success starts SetRingtoneService with the item, folder and sound type.
     * getSoundTypeLabel throws for other types, so soundType must be one of the three
     * RingtoneManager types.
     */
    private void setMediaAsSound(int viewId, int soundType) {
        if(isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(viewId)) {
                    audioItem = playlist.getItem(viewId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeLabel(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage is not mounted
            String errorMessage =
                this.getString(R.string.unable_to_set_no_external_storage,
                        this.getSoundTypeLabel(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on both this playlist and the service's, which may be different objects, then
     * stores it with commit, which writes synchronously. A toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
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
                // Stored as the enum name and read back with valueOf in getShuffleMode, which
                // throws IllegalArgumentException for a name that no longer exists.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and this playlist, then stores its enum name under
     * REPEAT_MODE; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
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
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the UI and starts the blinker if this
        // playlist is paused. It then reconciles playlists: a service with no playlist or an empty
        // one receives this one, and a service holding the same list hands its instance back so
        // its current index and state are kept. Finally it runs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Radio246066.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio246066.this.serviceBound = true;

            updatePlaybackUi();

            if (Radio246066.this.audioService != null && isPlaylistPlaying() &&
                    Radio246066.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio246066.this.blinkController != null) {
                    Radio246066.this.blinkController.start();
                }
            }

            if (Radio246066.this.playlist != null && Radio246066.this.audioService != null) {
                Playlist playlist1 = Radio246066.this.audioService.getPlaylist();
                if (playlist1 == null || playlist1.size() == 0) {
                    Radio246066.this.audioService.setPlaylist(Radio246066.this.playlist);
                    Radio246066.this.audioService.playerType = 3;
                    Radio246066.this.audioService.setAutoPlay(false);
                }
                else if (Radio246066.this.playlist.isSameAs(playlist1)) {
                    Radio246066.this.playlist = playlist1;
                    Radio246066.this.audioService.playerType = 3;
                    Radio246066.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio246066.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist1);
                    }
                }

                // Auto-play is allowed when the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist gives false, so the pending flags are
                // cleared without restarting playback.
                boolean mayAutoPlay = Radio246066.this.audioService.isStopped() ||
                        (Radio246066.this.audioService.isPaused() &&
                                !Radio246066.this.playlist.isSameAs(Radio246066.this.audioService.getPlaylist()));
                if (Radio246066.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(Radio246066.this.autoPlayTrack);
                    }
                    Radio246066.this.autoPlayTrack = -1;
                    Radio246066.this.autoPlayPending = false;
                } else if (Radio246066.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    Radio246066.this.autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio246066.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Switches the cache service to its shared data file, asks it to load this activity's
        // cache file, then starts a CacheSyncTask to reconcile the rows with it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Radio246066.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio246066.this.cacheBound = true;

            Radio246066.this.audioCacheService.switchFile("audio_cache.dat");
            Radio246066.this.audioCacheService.requestLoad("Radio246066_cache.dat");
            Radio246066.this.cacheTask = new CacheSyncTask();
            Radio246066.this.cacheTask.activity = Radio246066.this;
            Radio246066.this.cacheTask.execute();
        }

        // Clears the bound flag so onStop does not unbind a dead connection, and drops the pending
        // request.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio246066.this.cacheBound = false;
            Radio246066.this.cacheRequest = null;
        }
    };

    /**
     * Acts only when the service is bound and plays this playlist. The title is filled only when
     * its view reference was dropped, as after onStop or playTrack. The time shows the formatted
     * position, or "0:00" for -1 or no track, and while playing progressRunnable is scheduled one
     * second later.
     */
    void updatePlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlaylistPlaying()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    this.setCurrentTimeText((currentPosition != -1 ?
                            TimeFormatter.format(currentPosition) : "0:00"));
                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.setCurrentTimeText("0:00");
                }

                this.updateControls(this.audioService.isPlaying());
            }
        }
    }

    // keeps the service's playlist and current position in step with a reloaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is not equal to the current one but isSameAs the new one,
        // the current position is carried over. The service's index is used while its item matches
        // the service's current item; otherwise the new list is searched by item, then by URI, and
        // an invalid result changes nothing. A service playlist unrelated to the new one leaves
        // everything untouched. Example: the service at index 3 while its current item now sits at
        // index 5 of the new list gives new current index 5.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + '_' + "event";
    }

    private void loadPlaylist() {
        // menu is already inflated by the time this is called
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio246066_PlaylistManager.class);
        // Builds a playlist without resources, with the same folder, modes and id as onCreate, and
        // stores it in the manager before startService sends the request. The EXPAND intent then
        // carries the four resource array ids, the file name and a save flag, the progress shown
        // here is hidden again on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246066/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio246066_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246066_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246066_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246066_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246066_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246066_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, with this activity as context and both listeners; later
     * calls only swap in the current playlist. It then restores the list position and applies the
     * same auto-play rule as playerConnection, so auto-play happens in whichever of the two runs
     * once both the playlist and the service exist.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio246066);
            (this.recyclerView).setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(this.recyclerView).getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();

        // if specific track should be autoplayed when activity is created
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A private preferences file shared by name, holding the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins; without one the playlist's mode is used, then the service's, then
     * SEQUENTIAL. Example: nothing stored, no playlist and a bound service in SHUFFLE gives
     * SHUFFLE.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads from this activity's own preferences; without a stored value it scrolls to row 0.
     */
    void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1); with a playlist
     * it also saves the player state name and current index. Nothing is written while
     * layoutManager is null.
     */
    void saveListState() {
        int listIndex = 0;
        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Stores the playlist in the manager, then asks it to save to the JSON file read on the next
     * LOAD.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.SAVE", null, this,
                Radio246066_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246066_playlist.json");
        Radio246066_PlaylistManager.setPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRequested = false;
        } else {
            // remember to start the progress bar when menu options are ready
            this.progressRequested = true;
        }
    }

    /**
     * Clears progressRequested even without a menu, so a pending request is not replayed later.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRequested = false;
    }

    /**
     * Looks the view up once and caches it; text is dropped silently when the layout lacks the
     * view.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            default : {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * A titled item gives the title, an optional parenthesised list of the non-empty artist, album
     * and year joined by ", ", then a space and the URI when present; an untitled item gives only
     * its URI, or an empty string. The result is always wrapped in listening_to. Example: title
     * "Morning", album "Live", URI u, no artist or year gives listening_to of "Morning (Live) u".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String desc1 = item.artist;
                final String desc2 = item.album;
                final String desc3 = item.year;
                boolean hasDesc1 =  desc1 != null && desc1.length() > 0;
                boolean hasDesc2 = desc2 != null && desc2.length() > 0;
                boolean hasDesc3 = desc3 != null && desc3.length() > 0;
                if (hasDesc1 || hasDesc2 || hasDesc3) {
                    title = title + " (";
                    if (hasDesc1) {
                        title = title + desc1;
                        if (hasDesc2) {
                            title = title + ", " + desc2;
                        }
                        if (hasDesc3) {
                            title = title + ", " + desc3;
                        }
                    } else if (hasDesc2) {
                        title = title + desc2;
                        if (hasDesc3) {
                            title = title + ", " + desc3;
                        }
                    } else if (hasDesc3) {
                        title = title + desc3;
                    }
                    title = title + ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                title = "";
                final String href = item.uri;
                if (href != null && href.length() > 0) {
                    title = item.uri;
                }
            }
            result = title;
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs in the background over the playlist, reconciling the cache service's per-item records
     * with files on disk and with the player state; it returns whether anything changed, so
     * onPostExecute redraws the list only then. It reads the activity's fields from its worker
     * thread and checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio246066 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With cache mode off, fileExists is false for every item, so available items are
                // marked unavailable and DOWNLOADED items fall back to NONE.
                boolean isCacheMode = CachePreferences.isCacheEnabled();
                boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing the current item is AudioItem.empty(), so
                    // no row matches it.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service reports as ready get the file checks.
                            if (activity.audioCacheService.isItemReady(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.available) {
                                    boolean fileExists = isCacheMode && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemAvailable(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCacheMode && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-stream items are
                                // queued again.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing and PAUSED
                            // while paused, from the service.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(itemUri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; each continue skips an item
                    // whose record stayed the same, so changed is set only by real updates.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.audioCacheService.isItemReady(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.available) {
                                    boolean fileExists = isCacheMode && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemAvailable(itemUri, false);
                                    } else {
                                        continue;       // no change
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCacheMode && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;       // no change
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Does nothing after a cancel; otherwise result is the Boolean from doInBackground, and a
         * true value redraws the list.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!this.isCancelled()) {
                if ((Boolean)result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A mutedRGBA of -1 means no swatch color, so the controls keep their background; the muted
     * RGB is always passed on, and -1 there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedRGBA, int mutedColorRGB) {
        if (mutedRGBA != -1) {
            this.toolbarColor = mutedRGBA;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(mutedColorRGB);
    }

    /**
     * A -1 color is resolved to the primary color of the toolbar_theme attribute; when that
     * attribute is absent themeColor keeps its previous value. The accent is the theme's secondary
     * color or themeColor. The play, pause and stop icons are tinted and the title and time text
     * colored with themeColor.
     */
    private void applyThemeColor(int themeColorRGB) {
        if(themeColorRGB == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(theme != 0) {
                themeColorRGB = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
                this.themeColor = themeColorRGB;
            }
        } else {
            this.themeColor = themeColorRGB;
        }
        this.themeAccent = this.themeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.themeAccent = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows and play hides only when the flag is true and this playlist is playing; any
     * other case shows play. Example: a Playing broadcast passes true and shows pause; Paused
     * passes false and shows play.
     */
    private void updateControls(boolean enableControls) {
        boolean controlsEnabled = enableControls && isPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (controlsEnabled) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (controlsEnabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current index, then needs both an adapter item at that index and a bound service.
     * The playlist goes to the service with auto-play off and a play intent for the index.
     * Dropping trackTitleView lets updatePlaybackUi set the title again; an unbound service is
     * bound with the same intent, while a bound one refreshes the UI now.
     */
    private void playTrack(int viewId) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(viewId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(viewId);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", viewId);
                this.startService(serviceIntent);
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceStarted = true;
                    this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Polls the position once a second while playing, rescheduling on the seek bar when present or
     * on the time view otherwise, and stops when playback is not playing. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if(Radio246066.this.audioService != null) {
                if (Radio246066.this.seekBar == null) {
                    Radio246066.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (Radio246066.this.seekBar != null) {
                    int currentPosition = Radio246066.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio246066.this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio246066.this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (Radio246066.this.audioService.isPlaying()) {
                        Radio246066.this.seekBar.postDelayed(Radio246066.this.progressRunnable, 1000L);
                    }
                } else {
                    // fill in position indicator
                    int currentPosition = Radio246066.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (Radio246066.this.audioService.isPlaying()) {
                        Radio246066.this.currentTimeView.postDelayed(Radio246066.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless this playlist is the service's. Positions update the seek bar
     * and time; now-playing text updates the title; state changes adjust controls and the blinker
     * and always redraw the list; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent broadcast) {
            final String action = broadcast.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                // fill in position indicator and seekBar position
                if (Radio246066.this.seekBar == null) {
                    Radio246066.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (Radio246066.this.seekBar != null) {
                    int position = broadcast.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    Radio246066.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = broadcast.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show Now Playing text, if detected
                String nowPlaying = broadcast.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (Radio246066.this.audioService != null) {
                    // Example: while stopped with a title other than no_track showing, a new
                    // now-playing text is replaced by "", so the title clears.
                    if (Radio246066.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Radio246066.this.statusText != null &&
                            !Radio246066.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Radio246066.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String state = broadcast.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                broadcast.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; an unknown name makes
                // valueOf throw IllegalArgumentException, and null makes it throw
                // NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (Radio246066.this.audioService != null) {
                            Radio246066.this.setTrackTitle(Radio246066.this.audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        // stop blinker
                        if (Radio246066.this.blinkController != null && Radio246066.this.currentTimeView != null) {
                            Radio246066.this.blinkController.stop();
                            Radio246066.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // reset seekBar
                        if (Radio246066.this.seekBar != null) {
                            Radio246066.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Radio246066.this.updatePlaybackUi();
                        updateControls(true);
                        // stop blinker
                        if (Radio246066.this.blinkController != null && Radio246066.this.currentTimeView != null) {
                            Radio246066.this.blinkController.stop();
                            Radio246066.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (Radio246066.this.seekBar == null) {
                            Radio246066.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio246066.this.seekBar != null) {
                            Radio246066.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControls(false);
                        // stop blinker
                        if (Radio246066.this.blinkController != null && Radio246066.this.currentTimeView != null) {
                            Radio246066.this.blinkController.stop();
                            Radio246066.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // clear Now Playing text
                        if (Radio246066.this.statusText != null &&
                                !Radio246066.this.statusText.equals(getString(R.string.no_track))) {
                            Radio246066.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blinker, which alternates the
                    // time display until another state stops it.
                    case Paused:
                        updateControls(false);
                        // start blinker
                        if (Radio246066.this.blinkController != null) {
                            Radio246066.this.blinkController.start();
                        }
                        break;
                    default:
                        // nothing
                }
                RecyclerView.Adapter adapter = Radio246066.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String errorMessage = broadcast.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio246066.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent broadcast) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent broadcast) {
            final String action = broadcast.getAction();

            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with repeat OFF and the stored shuffle
     * mode, sync the service, rebuild the adapter, and reattach the list to the service when it
     * was playing this list; LOADED also saves, refreshes the UI and restarts the blinker if
     * paused. NOT_LOADED starts expansion through loadPlaylist. EXPANDED and an ERROR with status
     * ERROR_EXPANDING hide the progress; other statuses are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the old one; a service with no playlist also counts.
                boolean isPlaylistPlaying = Radio246066.this.audioService != null &&
                        (Radio246066.this.audioService.getPlaylist() == null ||
                                Radio246066.this.audioService.getPlaylist().isSameAs(Radio246066.this.playlist));
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio246066_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio246066.this.playlist = loadedPlaylist;
                    Radio246066.this.playlist.repeatMode = savedRepeatMode;
                    Radio246066.this.playlist.shuffleMode = savedShuffleMode;
                    Radio246066.this.syncServicePlaylist(Radio246066.this.playlist);
                    Radio246066.this.setupRecyclerAdapter();
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        Radio246066.this.audioService.setPlaylist(Radio246066.this.playlist);
                        Radio246066.this.audioService.playerType = 3;
                    }
                    Radio246066.this.updatePlaybackUi();
                    if (Radio246066.this.audioService != null && isPlaylistPlaying() &&
                            Radio246066.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio246066.this.blinkController != null) {
                            Radio246066.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = Radio246066.this.audioService != null &&
                        (Radio246066.this.audioService.getPlaylist() == null ||
                                Radio246066.this.audioService.getPlaylist().isSameAs(Radio246066.this.playlist));
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio246066_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio246066.this.playlist = loadedPlaylist;
                    Radio246066.this.playlist.repeatMode = savedRepeatMode;
                    Radio246066.this.playlist.shuffleMode = savedShuffleMode;
                    Radio246066.this.syncServicePlaylist(Radio246066.this.playlist);
                    Radio246066.this.setupRecyclerAdapter();
                    if (isPlaylistPlaying) {
                        Radio246066.this.audioService.setPlaylist(Radio246066.this.playlist);
                        Radio246066.this.audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.
                        getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
