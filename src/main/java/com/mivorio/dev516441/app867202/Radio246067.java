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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * context menus. Its fields are shared by UI callbacks, broadcast receivers, the two service
 * connections and CacheSyncTask, whose background work reads audioPlaylist, audioService and
 * audioCacheService straight from this instance.
 */
public class Radio246067 extends MivorioActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener
{
    /**
     * These three codes serve both as permission request codes in setSoundWithPermission and as
     * the keys onRequestPermissionsResult switches on to pick the sound type;
     * REQUEST_CODE_WRITE_SETTINGS is a separate value for the settings screen's activity result,
     * so the two flows cannot be confused.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIF_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Four parallel arrays indexed by track: titles, descriptions, file names and track types.
     * They are passed together to PlaylistExpander.withResources in onCreate and as extras on the
     * expand intent, so the entries at one index must describe the same track.
     */
    private static final int PLAYLIST_NAMES_RESID = R.array.Radio246067_track_titles;
    private static final int PLAYLIST_DESCS_RESID = R.array.Radio246067_track_descriptions;
    private static final int PLAYLIST_FILES_RESID = R.array.Radio246067_track_files;
    private static final int PLAYLIST_TYPES_RESID = R.array.Radio246067_track_types;

    /**
     * Identifiers for the managed dialogs handled by showDialog, onCreateDialog and
     * onPrepareDialog; the track-info dialog is shown only after the progress dialog's fetch
     * finishes in showTrackInfo.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Passed to the cache service's requestLoad once it connects, right after switchFile selects
     * the shared cache file.
     */
    private static final String LOCAL_CACHE_FILENAME = "Radio246067_cache.dat";

    private static final String CONTENT_TYPE = "Radio";
    private static boolean initialized = true;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppId; it is then passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the parent screen.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart checks both so it does not bind twice, and onStop unbinds
     * when either is set so a binding still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The CacheSyncTask started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask infoTaskRunner;
    private BlinkTimer blinkHandler;
    /**
     * Built once in initProgressUpdater; while the service is playing it reposts itself every 1000
     * ms to move the seek bar and time text.
     */
    private Runnable progressUpdater;
    private int toolbarColor;

    /**
     * Last text written to the track title; setTrackTitle stores it even when the view is missing,
     * and it is saved and restored with the instance state so the title survives recreation.
     */
    private String statusText;

    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. A null or empty string hides that section's heading,
     * divider and text in onPrepareDialog; all of them are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and onCreate treats a restored non-null value as a fetch in progress when
     * choosing the playlist's maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once data arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isDifferentFromLastHtml: a live stream whose URI equals it skips the
     * stream-info download and shows only the basic info. Being volatile, a write from any thread
     * is seen by later reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays hold tracks that go through the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch that did not come from a notification; it allows one automatic
     * start of track 0 and is cleared once handled.
     */
    private boolean autoPlayOnStart;
    /**
     * refreshAnimating records that the refresh animation was asked for before the menu item
     * existed, so onCreateOptionsMenu can start it later; needsRefresh decides whether the refresh
     * item stays in the menu.
     */
    private boolean refreshAnimating;
    private boolean needsRefresh;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist audioPlaylist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Both hold -1 when no sound change is pending. They carry the chosen request code and track
     * index across the permission dialog, the system settings screen and the permission result
     * callback.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private TrackInfoLoader cacheMonitor;
    private AudioCacheService audioCacheService;
    /**
     * Set to true right after bindService is called, not when the connection arrives, so onStop
     * unbinds even if onServiceConnected has not run yet.
     */
    private boolean cacheBound;

    /**
     * ARGB defaults that applyToolbarColors overwrites once a theme or swatch color is known;
     * toolbarThemeColor tints the play, pause and stop icons and the title and time text.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * Switches for the context menu entries: each gates both adding the entry in
     * onCreateContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private boolean configChanging;

    /**
     * Flipped on every blink tick so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none.
     * refreshPlaylistAdapter or onServiceConnected consumes it at most once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the controls and list, restores dialog and title state, reads launch extras, then
     * either asks the playlist manager to load the saved playlist or builds it from resources.
     * Services and receivers are not touched here; onStart connects them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers and onStop unregisters the receivers through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio246067_activity_title);

        initBlinkHandler();
        initProgressUpdater();

        // The stub inflates the radio control layout in place. Setting the inflated id to NO_ID
        // lets the inflated root keep the id from its own layout, which applyToolbarColors and
        // onToolbarSwatchReady look up.
        final ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();

            if (inflated == null)
                musicStub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not yet cached and bound to this activity only when
        // found, so a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // These four views must exist in the layout, because the result of findViewById is used
        // here without a null check.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
            findViewById(id).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so the list can skip relayout of its own
        // bounds when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppId(this);

        boolean refreshing = false;

        // Restoring from saved state: a non-null pendingItem means a track-info fetch was running,
        // which onPrepareDialog restarts when the managed progress dialog is shown again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            refreshing = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Writing the restored title back into the view lets the last status text show before
            // the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotif = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh creation; after a rotation the
            // same intent is delivered again, and reading it then would restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotif = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: first launch from the launcher gives true, first launch from a notification
        // gives false, and any recreation gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotif;

        // When the manager is not already loading, this either asks it to load the saved JSON
        // playlist or builds the playlist directly from the resource arrays.
        if (!Radio246067_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.hasResourceTracks(this, PLAYLIST_TYPES_RESID, PLAYLIST_FILES_RESID);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // Example: a fresh start with no dialog and no pending fetch passes 86400000 ms,
                // one day; restoring while the info dialog is showing or a fetch is pending passes
                // 0 instead.
                long maxAge = !showingTrackInfo && !refreshing ? 86400000L : 0L;
                Intent playlistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.LOAD", null,
                                                    this, Radio246067_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                                        "Radio246067_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        maxAge);
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
                // PlaylistManagerReceiver once onStart registers it.
                startService(playlistIntent);
            }
            else
            {
                // Builds the playlist synchronously: the saved shuffle order, repeat off, and the
                // class name as id, which isSameAs comparisons elsewhere rely on to match the
                // service's playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246067/radio_playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, PLAYLIST_FILES_RESID,
                                                                PLAYLIST_NAMES_RESID,
                                                                PLAYLIST_DESCS_RESID,
                                                                PLAYLIST_TYPES_RESID);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                audioPlaylist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already busy, so no new request is sent. On a fresh creation the
            // flags are recomputed; otherwise they came from the saved state. The refresh
            // animation is resumed if an expand is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasResourceTracks(this, PLAYLIST_TYPES_RESID, PLAYLIST_FILES_RESID);
                needsRefresh = playlistExpandable;
            }

            if (Radio246067_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors derive the colors from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Builds a managed dialog once per id; showDialog reuses it until removeDialog discards it.
     * onPrepareDialog then fills or starts work on it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; both OK and cancel clear
            // showingTrackInfo so the dialog is not reshown after recreation.
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(view);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which)
                { showingTrackInfo = false; }});
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                { public void onCancel(DialogInterface dialog)
                { showingTrackInfo = false; }});
                dialog = builder.create();
                break;
            // Indeterminate progress shown while track info loads. Cancelling it cancels the task,
            // clears pendingItem so it is not saved, and removes the dialog so the next showDialog
            // builds a fresh one.
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {@Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }});
                dialog = progressDialog;
                break;
            default:
                // Any other id goes to the superclass, which builds no dialog of its own for it.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills five sections from
     * the trackInfo fields; for the progress dialog it starts the fetch that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A null or empty title falls back to the track_has_no_title string, so
                        // the title line is never blank.
                        titleText.setText(trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, shoutcast and description each follow one rule: a
                    // non-empty value shows heading, divider and text; null or empty hides all
                    // three, and each view may be missing from the layout.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll position, so
                            // trackInfoScrollY is applied only when there is a description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Restore the saved scroll position after the view is laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // Reads the track chosen in onContextItemSelected or restored in onCreate; a null
                // value means there is nothing to fetch.
                final AudioItem item = pendingItem;

                if (item == null)
                {
                    if (uiHandler != null)
                    {
                        // With no item no task starts; the work is posted to uiHandler so it runs
                        // after this preparation returns.
                        uiHandler.post(new Radio246067$18(this));
                    }

                    break;
                }

                // Live streams are asked for stream info only when their URI differs from
                // lastBadHtml; a matching or null URI goes straight to showTrackInfo with
                // ShoutcastInfo.empty(), giving the title and description only.
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        // pendingItem and infoTask are set before execute so that a cancel or a
                        // recreation during the download finds them.
                        pendingItem = item;

                        StreamInfoTask.DownloadCallback streamCallback = new Radio246067$15(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        break;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    break;
                }

                // Non-live tracks are read either from the APK assets or over HTTP; both feed the
                // same callback.
                pendingItem = item;

                TrackInfoTask.Callback callback = new Radio246067$16(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    try
                    {
                        String uri = item.uri;
                        // The asset path is the track URI prefixed with the playlist folder, or
                        // with the default folder when there is no playlist. Example: a URI
                        // "a.mp3" with folder "Radio246067/radio_playlist_22" opens
                        // "Radio246067/radio_playlist_22/a.mp3"; an empty folder leaves the URI as
                        // is.
                        String folder = audioPlaylist != null ? audioPlaylist.folder : "Radio246067/radio_playlist_22";

                        if (folder != null && !"".equals(folder))
                            uri = folder + "/" + uri;

                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the task and pending item are cleared
                        // so nothing stale is saved, and the follow-up work is posted to the UI
                        // thread.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Radio246067$17(this, item));
                        }
                    }
                }
                else
                {
                    // Non-asset tracks are fetched by URI in the background.
                    HttpInfoTask task = new HttpInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }

                break;
            }
        }
    }

    /**
     * Caches the title view on first use; playTrack and onStop clear the cached view so the next
     * call looks it up again after the layout changes.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the time view up lazily and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, so the service finds the current list when it handles the intent.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.SAVE", null,
                                            this, Radio246067_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                                    "Radio246067_playlist.json");
        Radio246067_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(playlistIntent);
    }

    /**
     * Share is shown as an action when enabled, otherwise removed. The refresh item is kept only
     * while needsRefresh is true; if an animation was requested before the menu existed, it starts
     * now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that also takes the inflater and a boolean flag, passing
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; handled stays false for items it does not fully own, so those also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, because the expanded playlist replaces the
                // adapter contents and restoreListScroll reads that position back.
                saveListState();
                expandPlaylist();
                onPlaylistAction();
                handled = true;
                break;
            case R.id.share:
                // The share text uses the service's now-playing text when it has a track, plus a
                // space and the URI; otherwise the playlist's current item through
                // buildNowPlayingText; otherwise a listening_to line with the app name. Example:
                // title "X" and URI "u" give the listening_to text for "X", then " u".
                String supplementalTitle = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not worth sharing, so it is skipped like an
                    // empty title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        supplementalTitle = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUri())
                    {
                        if (supplementalTitle.length() > 0)
                            supplementalTitle += " ";

                        supplementalTitle += audioItem.uri;
                    }
                }
                else if (audioPlaylist != null && audioPlaylist.getCurrentIndex() != -1)
                {
                    AudioItem searchItem = audioPlaylist.getCurrentItem();
                    supplementalTitle = buildNowPlayingText(searchItem);
                }

                if (supplementalTitle.length() == 0)
                    supplementalTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, supplementalTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping is sent through the service's own stop action so it runs in the
                    // service.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            // The shuffle items do not set handled, so after changing the mode the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat changes count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (audioPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (audioPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (audioPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id is the track index and the group id is the action, both set in
     * onCreateContextMenu. An id of -1 means no track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);
        else if (item.getGroupId() == 6)
        {
            if (audioPlaylist != null)
            {
                AudioItem audioItem = audioPlaylist.getItem(id);

                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (item.getGroupId())
        {
            // Groups 1 to 3 set a sound. Writing system settings is checked first; only with that
            // allowed does setSoundWithPermission go on to the storage permission.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
                }

                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIF_SOUND, id);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIF_SOUND, id);
                }

                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, id);
                }

                break;
            // Group 4 shares the chosen track's text; a missing item or playlist shows an error
            // toast instead.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (audioPlaylist != null)
                    {
                        AudioItem audioItem = audioPlaylist.getItem(id);

                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            // Group 11 downloads and then plays. A PLAY intent for this track and playlist is
            // wrapped in a PendingIntent that the cache service fires when the download finishes;
            // live streams and non-downloadable items are skipped.
            case 11:
                if (audioPlaylist != null)
                {
                    AudioItem audioItem = audioPlaylist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(); the
                        // platform treats PendingIntents that differ only in extras and share a
                        // request code as the same one.
                        int downloadPendingIntentCode = RequestCodes.next();

                        Playlist playlist = this.audioPlaylist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio246067_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);

                        // Lets the playlist manager reload the playlist for the play intent.
                        Intent loadIntent = Radio246067_PlaylistManager.createLoadIntent(this,
                                "Radio246067_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                downloadPendingIntentCode,
                                playIntent, 0);

                        // Downloads the item and plays it once the download is done.
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent
                            // starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            onPlayAction();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            // Group 12 caches without playing: AUTOPLAY is false and no PendingIntent is attached.
            case 12:
                if (audioPlaylist != null)
                {
                    AudioItem audioItem = audioPlaylist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        Intent downloadIntent = null;

                        if (audioCacheService == null)
                        {
                            downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                        }
                        else
                            audioCacheService.enqueueDownload(audioItem.uri);

                        if (downloadIntent != null)
                            startService(downloadIntent);
                    }
                }

                break;
            // Group 13 cancels a download only when the cache service is bound.
            case 13:
                if (audioPlaylist != null && audioCacheService != null)
                {
                    AudioItem audioItem = audioPlaylist.getItem(id);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(id);
                onPlayAction();
                break;
            // Groups 16 and 17 act only when the service holds this playlist and the index is
            // playable. Inside the labeled block, break pause or break stop jumps to the action,
            // while the plain break leaves the switch without acting.
            case 16:
                if (audioService != null && audioPlaylist != null)
                {
                    pause:
                    {
                        if (audioPlaylist.isSameAs(audioService.getPlaylist()))
                        {
                            if (audioPlaylist.isPlayable(id))
                                break pause;
                        }

                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            case 17:
                if (audioService != null && audioPlaylist != null)
                {
                    stop:
                    {
                        if (audioPlaylist.isSameAs(audioService.getPlaylist()))
                        {
                            if (audioPlaylist.isPlayable(id))
                                break stop;
                        }

                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            // Group 18 resets the saved progress to 0. If the service is on this playlist and the
            // index is playable, the player is reset too; otherwise only the cache progress is
            // reset, and only when the cache service is bound.
            case 18:
                if (audioService != null && audioPlaylist != null)
                {
                    boolean changed = false;

                    if (audioPlaylist.isSameAs(audioService.getPlaylist()) && audioPlaylist.isPlayable(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(audioPlaylist.getUri(id), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(audioPlaylist.getUri(id), 0);
                        changed = true;
                    }

                    // The rows show progress, so the adapter is redrawn only after something was
                    // reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            // Group 19 deletes the cached file, either directly through the bound service or
            // through a DELETE intent when it is not bound.
            case 19:
                if (audioPlaylist != null)
                {
                    AudioItem audioItem = audioPlaylist.getItem(id);

                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.removeCachedFile(audioItem.uri);
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Example: CONTENT_TYPE "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return CONTENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built from the saved shuffle order, repeat off and the
     * class name as id, then asks it to expand the resource arrays and save the result. The
     * animation started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                            Radio246067_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246067/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio246067_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RESID);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_NAMES_RESID);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCS_RESID);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RESID);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246067_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll and view
     * holders are kept; then restores the saved scroll and handles a pending auto-play. Without
     * the service, auto-play waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, audioPlaylist, R.layout.audio_list_row_radio246067));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(audioPlaylist);
        }

        restoreListScroll();

        if (audioPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = audioPlaylist.isSameAs(audioService.getPlaylist());

                // Auto-play only starts when the service is stopped, or is paused on a
                // different playlist, so a track that is already playing is never interrupted.
                // autoPlayTrack is reset to -1 so the request is honoured at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isSamePlaylist = audioPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
                return;

            autoPlayOnStart = false;
        }
    }

    /**
     * Sets the playlist's current index, then plays only if the adapter returns an item at that
     * index and the service is connected; otherwise only the selection moves.
     */
    private void playTrack(int index)
    {
        if (audioPlaylist != null)
            audioPlaylist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
            // extra is read against this list.
            audioService.setPlaylist(audioPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi write the new now-playing text
            // when it next runs.
            trackTitleView = null;

            // Bind to the service if it isn't bound yet, otherwise refresh the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * A fixed preferences file name, so any code opening the same name shares PLAYLIST_MODE and
     * REPEAT_MODE with this activity.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then the activity's playlist, then the
     * service's shuffle mode, then SEQUENTIAL. A saved string that names no ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode playOrder = null;
        String savedOrder = getAppPreferences().getString("PLAYLIST_MODE", null);

        if (savedOrder != null)
            playOrder = Playlist.ShuffleMode.valueOf(savedOrder);

        if (playOrder == null)
        {
            if (audioPlaylist != null)
                playOrder = audioPlaylist.shuffleMode;
            else if (audioService != null)
                playOrder = audioService.getShuffleMode();
            else
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Uses this activity's own preferences file; with no saved value it scrolls to position 0.
     */
    void restoreListScroll()
    {
        SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);

        if (appPreferences != null)
        {
            int listIndex = appPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state and current
     * track index; commit writes synchronously before onPause returns.
     */
    void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);

            if (appPreferences != null)
            {
                SharedPreferences.Editor editor = appPreferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (audioPlaylist != null)
                    {
                        editor.putString("playerState", audioPlaylist.playerState.name());
                        editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll position is read only while
     * it is showing; otherwise that key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return CONTENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio246067_activity_title);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, as a row without a valid position may report, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        onPlayAction();
    }

    /**
     * Builds the per-track menu with the track index as every item's id and the action as its
     * group, which onContextItemSelected switches on. Invalid indexes get no menu items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (audioPlaylist != null && audioPlaylist.isValidIndex(index))
        {
            AudioItem audioItem = audioPlaylist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone entry is offered only on devices that report a phone type.
            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);

            // Cache entries depend on the cache state: a cached file offers removal, a queued or
            // downloading item offers cancel, and anything else offers download-and-play and
            // add-to-cache.
            if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null)
            {
                CacheItem.CacheState state = audioCacheService.getCacheItem(audioItem.uri).state;

                if (audioCacheService.hasCachedFile(audioItem.uri))
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                else
                {
                    menu.add(11, index, 0, R.string.audio_context_menu_download);
                    menu.add(12, index, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * Dispatches the control buttons by view id; every branch tolerates a disconnected service.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist and starts from its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(audioPlaylist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                                        audioPlaylist != null ? audioPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    onPlayAction();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                                    this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (audioPlaylist != null)
                {
                    audioPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                                    this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (audioPlaylist != null)
                {
                    audioPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the persisted order through getPlaybackOrder, which
                // setShuffleMode keeps up to date.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                }
                else
                {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist
                // counts as OFF, so the first press selects ONE_TRACK.
                switch (audioPlaylist != null ? audioPlaylist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action))
            { }
            else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action))
            { }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts, but only when the service holds
     * this activity's playlist; other playlists' broadcasts are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name and for a missing extra.
                switch (AudioService.PlaybackState.valueOf(extra))
                {
                    // Stopped resets the seek bar and time, shows play, ends blinking, and blanks
                    // the title unless it already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    // Paused shows play and starts blinking the time text.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Playing refreshes title and time and schedules the progress updater through
                    // updatePlaybackUi, then shows pause.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Preparing shows the new now-playing text and pause, and resets position
                    // display to zero while the track loads.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, since they reflect the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action))
            {
                final int position;

                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);

                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. Example: with the service stopped and the title
                // showing anything but no_track, a new non-empty text is replaced by "".
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() ==
                                                    AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * player is doing. doInBackground reads owner's fields off the UI thread, so owner must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio246067 owner;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            Playlist localPlaylist = owner.audioPlaylist;
            boolean changed = false;

            if (localPlaylist != null && owner.audioCacheService != null)
            {
                // pruneNonPlaylist comes from the auto-download setting and decides whether queued
                // items are enqueued again.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean pruneNonPlaylist = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean playlistIsCurrent = owner.audioPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current one so no track here matches.
                    AudioItem currentItem = playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.audioPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.audioPlaylist.getItem(i);

                        if (item != null)
                        {
                            String trackUri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);

                            // For ready items: an available record whose file is gone, or with
                            // caching disabled, becomes unavailable; a DOWNLOADED record that is
                            // not available becomes available if its file exists, else resets to
                            // NONE.
                            if (owner.audioCacheService.isItemReady(trackUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.available)
                                {
                                    boolean cachedFileExists =
                                            cachingEnabled && isCachedFileAvailable(owner, cacheItem.fileName);

                                    if (!cachedFileExists)
                                    {
                                        owner.audioCacheService.setItemAvailable(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists =
                                            cachingEnabled && isCachedFileAvailable(owner, cacheItem.fileName);

                                    if (cachedFileExists)
                                        owner.audioCacheService.setItemAvailable(trackUri, true);
                                    else
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // Decided on the state read at the start of this pass, so updates
                                // made just above do not change which branch runs here.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (pruneNonPlaylist && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                }
                                // Stop playing/streaming tracks that aren't the current one.
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                         && (!playlistIsCurrent || !itemIsCurrent))
                                {
                                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, even when it is not ready in the
                            // cache.
                            if (playlistIsCurrent && itemIsCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only availability is reconciled; continue skips
                    // items whose record is already correct so they do not set changed.
                    int trackCount = owner.audioPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.audioPlaylist.getItem(i);

                        if (item != null)
                        {
                            String trackUri = item.uri;

                            if (owner.audioCacheService.isItemReady(trackUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.available)
                                {
                                    boolean cachedFileExists =
                                            cachingEnabled && isCachedFileAvailable(owner, cacheItem.fileName);

                                    if (cachedFileExists)
                                        continue;

                                    owner.audioCacheService.setItemAvailable(trackUri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists =
                                            cachingEnabled && isCachedFileAvailable(owner, cacheItem.fileName);

                                    if (cachedFileExists)
                                        owner.audioCacheService.setItemAvailable(trackUri, true);
                                    else
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.audioPlaylist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        /**
         * The rows are redrawn only when the pass changed something and was not cancelled; the
         * result is the boxed changed flag.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and the path the
     * service resolves for it exists on disk.
     */
    private static boolean isCachedFileAvailable(Radio246067 radio, String path)
    {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" and URI "u" give "Song (A, 1999)
     * u". With no title the URI alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (audioItem.hasUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }

                nowPlaying = title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                nowPlaying = audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's list, are synced with the service and redrawn; a failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before audioPlaylist is replaced, so it compares the service against
                // the old list: no service gives false, a service without a playlist gives true.
                boolean matchesPlaying = (audioService == null ? false :
                                        audioService.getPlaylist() == null ? true :
                                        audioService.getPlaylist().isSameAs(audioPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio246067_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded list gets repeat off and the saved shuffle order, then is synced
                    // with the service, shown, and saved back.
                    audioPlaylist = loadedPlaylist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;

                    setPlaylistAndSync(audioPlaylist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (matchesPlaying)
                    {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean matchesPlaying = (audioService == null ? false :
                                        audioService.getPlaylist() == null ? true :
                                        audioService.getPlaylist().isSameAs(audioPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio246067_PlaylistManager.getCurrentPlaylist();

                // The same steps as a load, minus the save, because the expand request asked the
                // manager to save after expanding. The animation stops even when no playlist came
                // back.
                if (expandedPlaylist != null)
                {
                    audioPlaylist = expandedPlaylist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;

                    setPlaylistAndSync(audioPlaylist);
                    refreshPlaylistAdapter();

                    if (matchesPlaying)
                    {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { }
            else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // affects this screen by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status)
                    {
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
     * Gives the service the new playlist while keeping its place. If the service's list differs in
     * content but is the same playlist, the service's current track is found in the new list and
     * made current; a different playlist returns early without handing anything over.
     */
    private void setPlaylistAndSync(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(audioPlaylist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item matches the track the
                    // service reports. Example: service at index 3 but playing a track now at
                    // index 5 in the new list; indexOf finds 5, or indexOfUri if the items are not
                    // equal.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);

                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The player state is copied so the rows show the right state at once.
                playlist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the pending request, then sets the sound at once if storage writing is already
     * granted. Otherwise it asks, with a rationale dialog first when the platform says one should
     * be shown; the answer arrives in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int id)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = id;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setSoundFromMenu(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIF_SOUND:
                    setSoundFromMenu(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setSoundFromMenu(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // OK requests the permission with the stored code; Cancel or any other
                            // button clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio246067.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone. Only then does SetRingtoneService receive the item, its folder
     * and the sound type; each failure shows a toast.
     */
    private void setSoundFromMenu(int id, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (audioPlaylist != null)
            {
                AudioItem audioItem = audioPlaylist.isValidIndex(id) ? audioPlaylist.getItem(id) : null;

                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                            intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending fetch on the calling thread, then does the UI work on uiHandler, since
     * callers may be on a background thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Data captured, close pending dialog
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalInfo = info;

            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // Compared by identity with ShoutcastInfo.empty(), so only that exact instance
                    // counts as no metadata. A song title is appended after two line separators,
                    // and the shoutcast text has five lines: status, listeners, peak, maximum and
                    // bitrate.
                    if (finalInfo != null && finalInfo != ShoutcastInfo.empty())
                    {
                        String delimiter = System.getProperty("line.separator");

                        trackInfoTitle = finalInfo.getSongTitle().length() > 0 ?
                                            finalItem.title + delimiter + delimiter +
                                            finalInfo.getSongTitle() : finalItem.title;
                        trackInfoShoutcast = "" +
                                getString(finalInfo.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                delimiter +
                                getString(R.string.metadata_current_listeners,
                                        finalInfo.currentListeners, finalInfo.uniqueListeners) +
                                delimiter +
                                getString(R.string.metadata_peak_listeners,
                                        finalInfo.peakListeners) +
                                delimiter +
                                getString(R.string.metadata_max_listeners,
                                        finalInfo.maxListeners) +
                                delimiter +
                                getString(R.string.metadata_bitrate,
                                        finalInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied here, so the dialog hides those sections
                    // for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_ID_TRACK_INFO);

                    isDifferentFromLastHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * A null URI gives false, so a live stream without a URI goes straight to the basic info.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * One listener serves OK and Cancel; it tells them apart by the button constant, and the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void onPlaylistAction()
    {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void onPlayAction()
    {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void updatePlayPauseButtons(boolean useViewable)
    {
        // Toggle which control is visible, play or pause, if this is the
        // current playlist playing.
        //
        boolean playbackIsCurrent = useViewable && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playbackIsCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playbackIsCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    @Override
    protected boolean isParentReachable()
    { return reachabilityChecker.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    /**
     * Ignores null or empty text; otherwise reuses the one Toast so messages replace each other.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with REQUEST_CODE_WRITE_SETTINGS, while Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = id;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * When returning from the settings screen with the right now granted, the saved request is
     * retried and goes on to the storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means take the color from the toolbar theme; if that attribute does not resolve, the
     * previous toolbarThemeColor stays. The accent uses the theme's secondary color with the theme
     * color as fallback, then icons are tinted with SRC_IN and the text recolored.
     */
    private void applyToolbarColors(int newThemeColor)
    {
        if (newThemeColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                toolbarThemeColor = newThemeColor;
            }
        }
        else
            toolbarThemeColor = newThemeColor;

        toolbarAccentColor = toolbarThemeColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), toolbarThemeColor);

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setTextColor(toolbarThemeColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);

        if (timeText != null)
            timeText.setTextColor(toolbarThemeColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * If the menu has not been built yet, the request is only recorded in refreshAnimating and
     * onCreateOptionsMenu starts it later; otherwise the refresh item's action view is expanded.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Collapses the refresh item when it exists and clears any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * Leaves the time text visible when blinking stops, so a stop never leaves it hidden
     * mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkHandler != null && timeCurrentView != null)
        {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run copies the service position into the seek bar and time text, with -1 meaning no
     * position and shown as "0:00". It reposts itself after 1000 ms only while playing, so the
     * chain ends once playback stops.
     */
    private void initProgressUpdater()
    {
        progressUpdater = new Runnable()
        { @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);

                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }};
    }

    /**
     * Each tick toggles the time text between visible and invisible.
     */
    private void initBlinkHandler()
    {
        blinkHandler = new BlinkTimer(new Runnable()
        { @Override
        public void run()
        { if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }}});
    }

    /**
     * Applies the mode to the activity's and the service's playlist objects and persists it, so
     * getPlaybackOrder and any later playlist built here use it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service changes repeat through its own setter, the activity's playlist is updated, and
     * REPEAT_MODE is persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (audioPlaylist != null)
            audioPlaylist.repeatMode = mode;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Only acts when the service holds this playlist. The title is written only when the cached
     * title view is null, as after playTrack or onStop; time text and buttons follow the service,
     * and the progress updater is scheduled while playing.
     */
    void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    /**
     * Despite the name, this checks only that the service holds the same playlist, whatever its
     * playback state.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && audioPlaylist != null &&
                audioPlaylist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Binds the audio service with a START intent unless bound or binding, binds the cache service
     * once, and registers each receiver only if not registered. updatePlaybackUi does nothing
     * until the service connects, and onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds
     * both services, unregisters all receivers, stops blinking and drops cached views that may
     * change before the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio246067_PlaylistManager.isSaving(this))
            savePlaylist();

        if (infoTaskRunner != null)
        {
            infoTaskRunner.cancel(true);
            infoTaskRunner = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkHandler != null)
            blinkHandler.stop();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause so restoreListScroll can return to it.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A missing TelephonyManager counts as a phone; a device reporting PHONE_TYPE_NONE does not,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the literal value Environment reports for mounted external storage.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * A primary color other than -1 becomes the controls' background; the background color is
     * passed on, so -1 there makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int backgroundColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(backgroundColor);
    }

    /**
     * grantResults can be empty when the request is interrupted, which counts as denied. The
     * pending request is cleared in every case after it is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_RINGTONE);

                break;
            case REQUEST_CODE_SET_NOTIF_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromMenu(pendingSoundType, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
            AdManager.refresh();
    }

    /**
     * On connect the service reference is taken from the binder, the controls refresh, and paused
     * playback of this playlist blinks. If the service has no tracks it gets ours; if it has the
     * same playlist the activity adopts the service's object; otherwise the service keeps its own.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (audioPlaylist != null && audioService != null)
            {
                Playlist remotePlaylist = audioService.getPlaylist();

                if (remotePlaylist == null || remotePlaylist.size() == 0)
                {
                    audioService.setPlaylist(audioPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (audioPlaylist.isSameAs(remotePlaylist))
                {
                    // Use the service's instance so both refer to the same playlist.
                    audioPlaylist = remotePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(remotePlaylist);
                }

                // As in refreshPlaylistAdapter, auto-play only starts when the service is stopped,
                // or is paused on a different playlist. Both flags are cleared so it happens only
                // once per creation.
                boolean mayAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !audioPlaylist.isSameAs(audioService.getPlaylist()));

                // Auto-play is decided only when a playlist already exists; if it arrives later,
                // refreshPlaylistAdapter handles it with the service connected.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        { serviceBound = false; }
    };

    /**
     * On connect the shared cache file is selected before the local cache file is loaded, then
     * CacheSyncTask starts with owner set first, because its background work uses it.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad(LOCAL_CACHE_FILENAME);
            infoTaskRunner = new CacheSyncTask();
            infoTaskRunner.owner = Radio246067.this;
            infoTaskRunner.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
}
