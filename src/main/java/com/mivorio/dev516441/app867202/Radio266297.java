/*
 * Shows a list of radio streams and audio tracks and controls their playback through a bound
 * AudioService. The playlist is either built on the spot from resource arrays or loaded and
 * expanded by Radio266297_PlaylistManager, which reports back through local broadcasts. Commands
 * reach the services as start-service intents. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them again.
 * Broadcasts from the audio service and the playlist manager then update the title, time, seek bar
 * and list, and a CacheSyncTask brings each item's cache state up to date once the cache service
 * connects. Context-menu entries cover track info dialogs, downloads, cache removal, sharing, and
 * setting a ringtone, notification or alarm sound after permission checks.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, which receives this activity three times in setupRecyclerView.
 */
public class Radio266297 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ReachabilityChecker sParentReachability = new MivorioActivity.ReachabilityChecker();

    /**
     * Obtained in onCreate before onStart registers the receivers with it, so they only get
     * broadcasts sent in-process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the binding that started it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog; saved only while that dialog is showing and
     * reapplied after layout when the description row is present.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are filled by showTrackInfo, saved and restored with the instance
     * state, and drawn by onPrepareDialog, which hides each optional row whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value, and when they match no stream
     * request is made and the dialog opens with empty stream info. The value survives recreation
     * through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.hasResourceTracks reports tracks in the resource arrays; then the
     * playlist comes from the manager service, is saved in onStop, and ads refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it lets track 0 start
     * once, at the first point where both the playlist and the audio service are present.
     */
    private boolean loadOnStart = false;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu still holds the refresh item, so showRefreshAction and
     * hideRefreshAction can expand or collapse it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that refresh progress should be shown but the menu item did not yet exist;
     * onCreateOptionsMenu acts on it and the flag is kept in the saved state.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener, set
     * by showTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the audio service's copy on connect or
     * by the manager's playlist when a load or expansion broadcast arrives.
     */
    private Playlist playlist;

    /**
     * -1 means unset; onCreate then takes the value from AppInfo.getAppId, and the value is later
     * passed to AppInfo.getAppName for the default share text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Both hold -1 when no ringtone request is waiting. They carry the chosen menu group and track
     * index across the permission dialogs, the system settings screen and the permission result
     * callback.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private TrackInfoLoader pendingTrackLoader;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks for null because
     * commands can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Default text and tint used until applyColors computes theme colors.
     */
    private int textColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    /**
     * bindRequested stops onStart from calling bindService a second time while a connection is
     * still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which entries onCreateContextMenu adds and whether their
     * handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text put in the track title; it is saved and restored, and it decides whether a stop or
     * empty now-playing text blanks the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Current phase of the blink timer's toggle of the time display.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The receivers are non-null only between onStart and onStop; the null checks in both methods
     * keep registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the launch
     * intent, and then either starts the playlist manager or builds the playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio266297_activity_title);

        // The controls come from a ViewStub so their layout can be chosen here; a stub that
        // inflates to nothing is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so ViewStub leaves the inflated root with the id its own
            // layout declares.
            viewStub.setInflatedId(-1);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each main button is looked up only if not cached and wired only if found, so a layout
        // without it does not crash here.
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
        // These four views are used without a null check, so the controls layout must contain all
        // of them.
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so it skips
        // re-measuring itself on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If themeColor was not restored from instance state, get it from the application
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        // showingInfo also becomes true when a fetch was in progress, which later makes the
        // playlist load ask for a maximum age of 0.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = showingInfo || pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back on screen and into statusText before the
                // service has connected.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken from the intent only on first creation, so recreation
            // after a rotation does not start the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false.
        loadOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, this instance waits for its broadcast instead of
        // sending a second request.
        if (!Radio266297_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Radio266297_track_types,
                    R.array.Radio266297_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Example: with no info dialog shown or pending, maxAge is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; otherwise 0 is sent.
                long maxAge = 0;
                if (!showingTrackInfo && !showingInfo) {
                    maxAge = 24 * 60 * 60 * 1000L; // max age = 1 day
                }

                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles.
                Intent expandIntent = new Intent("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.action.LOAD",
                        null, this, Radio266297_PlaylistManager.class);
                expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                        "Radio266297_playlist.json");
                expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(expandIntent);
            } else {

                // Without expandable tracks the playlist is built synchronously from the four
                // resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio266297/radio_playlist_7";
                expander = expander.withResources(this,
                        R.array.Radio266297_track_files,
                        R.array.Radio266297_track_titles,
                        R.array.Radio266297_track_descriptions,
                        R.array.Radio266297_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name is the id here and in launchPlaylistManager, so both
                // routes produce playlists labelled alike.
                expander.id = getClass().getName();

                playlist = expander.build();

                setupRecyclerView();
            }
        } else {
            // While the manager is busy, expandability is worked out afresh only on first
            // creation; after recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Radio266297_track_types,
                        R.array.Radio266297_track_files);
                refreshNeeded = playlistExpandable;
            }
            // showRefreshAction only records the request if the menu is not built yet.
            if (Radio266297_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take the colors from the toolbar theme.
        applyColors(-1);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    /**
     * Builds the options menu, keeping or removing share and refresh depending on the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share as an action, or remove it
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

        // Show or hide the refresh action depending on whether the expansion needs to be refreshed
        if (refreshNeeded) {
            // Keeping the item lets a later PLAYLIST_EXPANDED or ERROR broadcast collapse the
            // progress view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                // Expansion was in progress, so show the refresh action in "progress" mode
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction only record the request while the item is
            // absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices. It returns true itself for the handled items; shuffle choices and
     * repeat choices without a playlist fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean retVal = false;
        if (id == R.id.goto_current_track) {
            // This menu item only shows a message; it never scrolls the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retVal = true;
        } else if (id == R.id.refresh) {
            // The scroll position is written first because the expansion ends in
            // setupRecyclerView, which restores it from preferences.
            saveListPosition();
            launchPlaylistManager();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            retVal = true;
        } else if (id == R.id.repeat_mode_all) {
            // Repeat changes need a playlist; without one the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retVal = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retVal = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retVal = true;
            }
        } else if (id == R.id.share) {
            // Share text is built from the service's now-playing text, then the current item's
            // uri, then the list's current item. Example: now playing "Song" on an item whose
            // hasUri() is true gives the listening_to text for "Song", a space, and the uri.
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                // The placeholder no_track text counts as no title.
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    // If title was found, create a "Listening to xxx" string
                    title = getString(R.string.listening_to, currentTitle);
                }

                // Find out if this is a shoutcast stream
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUri()) {
                    // Shoutcast stream, so append the uri
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share the track at the current index in the playlist,
                // even though it may have failed to play.
                title = formatTrackText(playlist.getCurrentItem());
            }

            // If we didn't get a title, use a default
            if (title.length() == 0) {
                // Without any title, the share text names the app.
                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(sharingIntent);
            retVal = true;
        } else if (id == R.id.shuffle_mode_off) {
            // retVal stays false here, so the superclass also sees shuffle choices.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // The stop command goes to the service's own class with its own stop action.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            retVal = true;
        }

        // The superclass runs only for items not handled above.
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Once the delayed ad load finishes in the superclass, the banner is shown again in the
        // content layout.
        super.onDelayedAdLoad();
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position or a missing playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on a device that reports a phone type.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries need a downloadable item and a bound cache service. A cached file
            // offers removal, a queued or running download offers cancelling, and anything else
            // offers download-and-play and download.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getCacheItem(item.uri).state;
                if (cacheService.hasCachedFile(item.uri)) {
                    menu.add(MENU_GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /*
        The GROUP ID identifies the function which will be executed, and the ITEM ID
        identifies the position in the playlist that the function will act on.
         */
        int index = item.getItemId();
        boolean retVal = index != -1;
        if (retVal) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            boolean logAnalytics = false;

            switch (groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showing the progress dialog because
                            // onPrepareDialog reads it there to start the fetch.
                            pendingTrackItem = audioItem;

                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY: // Start the download and play it when it's ready
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), since the system treats PendingIntents with
                            // equal intents and request codes as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent carries the index, player type, playlist id, the
                            // manager's action prefix, an optional title, and a PendingIntent that
                            // reloads the playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio266297_PlaylistManager.getActionPrefix());
                            // An empty or null title is left out rather than sent as an extra.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio266297_PlaylistManager.createLoadIntent(this, "Radio266297_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // The play intent is wrapped so it can be handed to the cache service
                            // along with the download request.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay intent
                                // attached.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Cache service not running, start it using the intent
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                logAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD: // download the file, using the cache service
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound service the download starts by intent with autoplay
                            // off; with one it is queued directly.
                            if (cacheService == null) {
                                // Cache service not running, start it using the intent
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; without it the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent removeCacheFileIntent;
                            // Removal works either way: a direct call when bound, a DELETE intent
                            // when not.
                            if (cacheService == null) {
                                // Cache service not running, start it using the intent
                                removeCacheFileIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeCacheFileIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);

                                startService(removeCacheFileIntent);
                            } else {
                                cacheService.removeCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(index);
                    logAnalytics = true;
                    break;

                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this playlist and the chosen row
                        // is its current track; other rows are ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        // Same rule as pause: only the current track of the playlist the service
                        // holds can be stopped.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        // For the current track the player is reset and the cached progress set to
                        // 0; for any other row only the cached progress is reset, which needs the
                        // cache service.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            doUpdate = true;
                        }
                        // The list is redrawn only when something was reset, so row progress
                        // indicators show the new value.
                        if (doUpdate) {
                            // Notify the list view to redraw
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_SHARE: // send the title or uri
                    // Sharing a row uses formatTrackText, so it includes artist, album, year and
                    // uri when present.
                    if (shareEnabled) {
                        int msgId = 0;
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String title = formatTrackText(trackItem);
                                if (title.length() == 0) {
                                    // If title is empty for some reason, fall back to default
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgId = R.string.error_no_playlist;
                        }
                        // A missing item or playlist is reported by toast, and no share intent is
                        // started.
                        if (msgId != 0) {
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE: // set the ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs the WRITE_SETTINGS grant first (API 23 and up),
                        // then the storage permission; the menu group is passed along so the same
                        // path resumes after each grant.
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION: // set the notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM: // set the alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;

                default: // unknown menu item
                    return super.onContextItemSelected(item);
            }

            // Only playback and download-and-play choices log analytics.
            if (logAnalytics) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            // Any handled group consumes the event, even when its checks did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the fixed word and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266297_activity_title);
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

    /**
     * Cancels a running info fetch and drops references to the item and the service before the
     * superclass tears down.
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
     * The scroll position and player state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // A denied or empty result does nothing for that type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, so a later callback
        // cannot reuse a stale request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null; onCreate then gets null for the missing key.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // skipped and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService so a quick second call cannot bind twice while
        // the connection is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set when the bind is requested, not when it connects, which lets onStop
        // unbind a connection that is still pending.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            //
            // Register for audio service broadcast intents
            //
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            //
            // Register the ringtone service receiver
            //
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            //
            // Register the playlist manager broadcast intent receiver
            //
            IntentFilter plmFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plmFilter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Radio266297_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds even when only a request was made, so a pending connection is not left behind.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer stops so it does not keep toggling the time display while the activity
        // is hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Clearing cached views forces fresh lookups after restart, and a null trackTitleView lets
        // updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any recorded progress request, so a restart does not show a stale spinner.
        hideRefreshAction();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playback controls
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        // Play, pause and stop always go to the service; previous and next go to the service only
        // when it plays this playlist, and otherwise just move the list's own index.
        if (view != null) {
            String errMsg;
            int clickId = view.getId();

            if (clickId == R.id.play) {
                if (audioService != null) {
                    // The service takes this playlist before the play intent starts, and the index
                    // is the list's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (clickId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (clickId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (clickId == R.id.prev) {
                // When the service plays another playlist, previous only moves the local index and
                // redraws the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    errMsg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }

            } else if (clickId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    errMsg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
            } else if (clickId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and saves the choice through
                // setPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist the mode counts
                // as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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


    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background color, so the control bar keeps its current
        // background; the text color is applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the system write-settings screen uses this request code. Its result code is not
        // consulted; canWriteSettings() is checked again and, if granted, the pending request
        // moves on to the storage step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    private String formatTrackText(AudioItem item) {
        // Builds "title (artist, album, year) uri" inside the listening_to string. Example: title
        // "Song", artist "A", year "1999" and an item whose hasUri() is true give "Song (A, 1999)"
        // followed by a space and the uri. An empty title uses just the uri, and with neither the
        // inner text is "".
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and present parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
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
                trackText = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to resource, even when trackText is empty.
        String txt = getString(R.string.listening_to, trackText);
        return txt;
    }

    /**
     * Marks the row current, reads the item from the adapter, and asks the service to play it by
     * index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter does not hold yields no item
        // and no playback.
        if (adapt != null) {
            audioItem = (AudioItem) adapt.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off before the explicit play command.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
            startService(intent);

            // Set the title display to "blank" track info
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent delivers the
            // connection that later refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Ringtone preferences and command
    //
    ////////////////////////////////////////////////////////////////////////////////////

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers must pass only those three.
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return typeName;
    }

    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks external storage, item, live-stream status and telephony in that order, and
        // reports the first failure by toast; on success SetRingtoneService gets the item, the
        // playlist folder and the type.
        String errMsg;

        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // There is a non-live track at the indicated index; unless it's a ringtone
                        // on a device without telephony, send a Start Service intent to the SetRingtoneService.

                        if (hasCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        errMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    errMsg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                errMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            errMsg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG)
                    .show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Shuffle and Repeat modes
    //
    ////////////////////////////////////////////////////////////////////////////////////
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode goes to the local playlist, to the service's playlist when there is one, and to
        // preferences, so getPlaylistMode returns it on later launches.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a read right after sees the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins. Without it the mode comes from the local playlist, then from
        // the service, then SEQUENTIAL. A stored name that is no ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode retval = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            retval = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The repeat mode goes to the service, the local playlist and preferences; new playlists
        // in this activity still start with OFF.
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////
    //
    // View creation and recreation helper methods
    //
    ////////////////////////////////////////////////////////////////////////////////////

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so saved state keeps the latest
        // title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this playlist, so another screen's playback never
        // writes into these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view was cleared, as after onStop or
                // playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means no position and shows "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // While playing, progress polling starts one second later and progressRunnable
                    // then schedules itself.
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    private boolean hasCellular() {
        // A missing TelephonyManager counts as cellular; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        boolean retval = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return retval;
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before API 23 write access is assumed, so only newer versions check
        // Settings.System.canWrite.
        int version = Build.VERSION.SDK_INT;

        if (version >= 23) {
            // Android 6.0 (Marshmallow) requires a separate permission for modifying system settings,
            // including ringtones.
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Show the refresh action in progress mode, or remember to do so once the menu item exists
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows progress on the refresh item; the request is then
            // satisfied, so the pending flag is cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapsing works only if the item exists, but the pending flag is cleared in every case.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void launchPlaylistManager() {
        // Gives the manager a bare playlist with folder, modes and id, then asks it to fill the
        // playlist from the resource arrays and save it; the reply is PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio266297_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio266297/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The playlist reaches the manager through its static setter, because the intent carries
        // only resource ids and the file name.
        Radio266297_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio266297_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio266297_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio266297_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio266297_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266297_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING calls hideRefreshAction.
        showRefreshAction();
    }

    private void setupRecyclerView() {
        // Creates the adapter on first call and swaps the playlist into it afterwards, then
        // restores scroll and handles a one-time autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio266297);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If an auto-play track index was specified by an incoming intent, start playing that track now
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                // Java groups this as isStopped() || (isPaused() && !playlistSame). A stopped
                // service always gets the track. A paused one gets it only when it holds a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistSame) {
                    playTrack(autoPlayIndex);
                }
                // The index is used once whether or not playback started, so later refreshes do
                // not replay it.
                autoPlayIndex = -1;
            } else if (loadOnStart) {
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistSame) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay, loadOnStart is already false, so there is nothing to
                // clear.
                return;
            }
            loadOnStart = false;
        }
    }

    // Hand the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service playlist skips matching, and the new playlist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is kept: the method returns without
                    // touching the service.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The playlists match; check the track items
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, the item is
                    // searched for in the new playlist, first as an item and then by uri; -1
                    // leaves the index unchanged.
                    if (svcIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {

                        // Get the current track from the service, and find its index in the playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            svcIndex = newPlaylist.indexOf(currentItem);
                            // If the item wasn't found, try to find it again using the uri.
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Colors, icons and common UI components
    //
    ////////////////////////////////////////////////////////////////////////////////////

    private void applyColors(int color) {
        // if no color was specified, use the one from the toolbar theme
        if (color == -1) {
            // With -1 the text color is the primary color of the toolbar theme; if that theme
            // attribute is missing, textColor keeps its earlier value.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // The tint starts as the text color and becomes the theme's secondary color when the theme
        // resolves.
        this.controlTint = this.textColor;
        // Apply proper tint to the control buttons based on the toolbar theme
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.textColor);
        }

        // Play, pause, stop, title and time all get the text color; missing views are skipped.
        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }

        TextView startText = (TextView) findViewById(R.id.time_current);
        if (startText != null) {
            startText.setTextColor(this.textColor);
        }

        ImageView imgStop = (ImageView) findViewById(R.id.stop);
        if (imgStop != null) {
            imgStop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        // A named file rather than getPreferences, so shuffle and repeat settings live in one
        // shared file under that name, apart from this activity's own list position preferences.
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True only with both objects present and the service holding a playlist isSameAs this
        // one; most playback UI updates depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service and a non-empty name, and checks that the file exists on
        // disk at the service's path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /*
        Save the position of the first view on the screen so we can restore the
        scroll position later.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0 so restoring scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are stored next to the scroll index when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
        Restore the scroll position saved by saveListPosition().
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void updatePlayControls(boolean enable) {
        // Pause is shown only when playing and the service holds this playlist; play is shown
        // otherwise, so exactly one of the two is visible when both exist.
        boolean showPause = enable && isPlayingThisPlaylist();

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

    private void resetTimeDisplay() {
        // Resets the seek bar, looked up lazily, and the time text to the start.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String text) {
        // The view is looked up only once; later calls reuse it until onStop clears the other
        // cached views.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Polls the service position once a second and stops rescheduling itself when the service is
     * no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                 if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                 }
                 if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // For -1 the seek bar gets -1, which ProgressBar clamps to its minimum, and
                    // the text shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text updates, and polling continues through
                    // the time view.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    // The ringtone type is the context menu group, which also serves as the permission request code
    private void handleStoragePermission(int ringtoneType, int index) {
        // Stores the request first because the dialog, the permission callback and the settings
        // result all read these fields later.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user sees an explanation
            // dialog before the request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored menu group, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio266297.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // ignore
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showAlertDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending values
            // are cleared.
            switch (ringtoneType) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // Stores the request, then explains why the app needs to change system settings before
        // opening that settings screen.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission. When we return, onActivityResult() will be called.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // ignore
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showAlertDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showAlertDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; dismissing the
        // dialog runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);

                // The info view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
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

            case DIALOG_GET_TRACK_INFO: // progress
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            Radio266297.this.removeDialog(DIALOG_GET_TRACK_INFO);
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

    private boolean isNewHtml(String html) {
        // True for a non-null value that differs from lastBadHtml; null never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: // Track Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description each show heading, line and text
                    // only for a non-empty value; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {

                                // Scroll once the scroll view has been laid out with its content
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descText != null) descText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO: // progress
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams use a stream info request, unless the uri equals lastBadHtml,
                    // in which case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        String uri = item.uri;
                        if (isNewHtml(uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadCallback callback = new Radio266297$15(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Callback callback = new Radio266297$16(this, item);
                        // Assets are opened through AssetManager; other items are fetched by uri
                        // over HTTP.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Example: folder "Radio266297/radio_playlist_7" and uri "a.mp3"
                                // open "Radio266297/radio_playlist_7/a.mp3"; an empty folder
                                // leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : "Radio266297/radio_playlist_7";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the progress dialog is removed through the handler,
                                // and the info dialog shows only the item's own details.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio266297$17(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio266297$18(this));
                }
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once, then does the UI work on the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    Radio266297.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    // Stream details are built only when info is non-null and not the object
                    // returned by ShoutcastInfo.empty(), compared by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title goes under the item title after two line
                        // separators.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }
                        // Non-zero online shows the online text, 0 the offline text, followed by
                        // listener counts and bitrate on separate lines.
                        String onlineText = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineText + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Radio266297.this.showDialog(DIALOG_TRACK_INFO);

                    Radio266297.this.isNewHtml(item.uri);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast receiver for audio service broadcast notifications
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist; each handled action
         * returns at once.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing treats the track as playing: pause is shown, blinking stops
                        // and the time returns to the start.
                        updatePlayControls(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Change the seek bar to the beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Change the time display back to 0:00 for the new track
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetTimeDisplay();
                        updatePlayControls(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Pause shows the play button and starts blinking the time display.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row states follow the service.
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
                    // The SEEK_POSITION extra defaults to 0, so a missing value shows "0:00".
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: a stopped service with the title "Song" and
                // new text "Next" blanks the title.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                final String errMsg = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    // An error message replaces the track title; a missing one changes nothing.
                    setTrackTitle(errMsg);
                }
                return;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast receiver for playlist manager broadcast notifications
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced, so it compares the service's playlist
                // with the old local one.
                boolean resetService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latestPlaylist = Radio266297_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    // Loaded playlists always start with repeat OFF and take the shuffle mode from
                    // preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    // The loaded playlist is saved back to its file right away.
                    savePlaylistFile();

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                launchPlaylistManager();
                return;
            }

            if ("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latestPlaylist = Radio266297_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // No save is requested here because the expand intent already asked the
                    // manager to save after expanding.
                    setupRecyclerView();

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Progress ends even when the manager returned no playlist.
                hideRefreshAction();
                return;
            }

            if ("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // There isn't anything that needs to be done here
                return;
            }

            if ("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    switch (PlaylistStatus.valueOf(statusName)) {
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

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast receiver for ringtone service broadcast notifications
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast receiver for audio cache service broadcast notifications
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Brings the cache state of the playlist items in line with the cached files and the player
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask {
        Radio266297 outerActivity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            Playlist pl = outerActivity.playlist;
            if (pl != null && outerActivity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (outerActivity.audioService != null) {
                    boolean isPlaying = outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    // Without this playlist in the service, each item is compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isPlaying
                            ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = outerActivity.playlist.size();
                    // The loop checks isCancelled on each pass so onStop can end it early.
                    for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                        AudioItem item = outerActivity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (outerActivity.cacheService.isItemReady(uri)) {
                            CacheItem cacheItem = outerActivity.cacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                // An available item stays available only when caching is on and
                                // its file still exists; otherwise it is marked unavailable.
                                if (!(keepCached && outerActivity.isCachedFileAvailable(cacheItem.fileName))) {
                                    outerActivity.cacheService.setItemAvailable(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.cacheService.setItemAvailable(uri, true);
                                } else {
                                    outerActivity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a queued downloadable non-live item is queued
                            // again with the service.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    outerActivity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isCurrentItem) {
                                    outerActivity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and no change when stopped.
                        if (isPlaying && isCurrentItem) {
                            if (outerActivity.audioService.isPlaying()) {
                                if (outerActivity.audioService.isStreaming()) {
                                    outerActivity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    outerActivity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (outerActivity.audioService.isPaused()) {
                                outerActivity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    int size = outerActivity.playlist.size();
                    for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                        AudioItem item = outerActivity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Without the player state, only the availability of the cached files is checked
                        if (outerActivity.cacheService.isItemReady(uri)) {
                            CacheItem cacheItem = outerActivity.cacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                if (keepCached && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // The file exists, so everything is good
                                    continue;
                                }
                                outerActivity.cacheService.setItemAvailable(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.cacheService.setItemAvailable(uri, true);
                                } else {
                                    outerActivity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            playlistChanged = true;
                        }
                    }
                }
            } else if (outerActivity.playlist != null) {
                AudioCacheService cacheService = outerActivity.cacheService;
            }

            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the sync changed something and was not cancelled.
            boolean playlistChanged = (Boolean) result;

            // Only send a UI update if the playlist actually changed.
            if (!isCancelled() && playlistChanged) {
                if (outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The display is refreshed at once, now that updateNowPlaying can reach the service.
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // An empty service takes this playlist; a service already holding the same
                // playlist keeps its copy, which the list then shows so its current item stays in
                // step.
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlistFromService)) {
                    // Use the service's copy of the playlist so the current item stays in sync
                    playlist = playlistFromService;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistFromService);
                    }
                }
                // Autoplay is allowed when the service is stopped, or paused on a different
                // playlist; either way the pending autoplay and loadOnStart are used only once.
                boolean mayAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    loadOnStart = false;
                } else if (loadOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    loadOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio266297_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.outerActivity = Radio266297.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // onStart binds again on its next call.
            cacheBound = false;
            pendingTrackLoader = null;
        }
    };

    private void savePlaylistFile() {
        // Publishes this playlist through the manager's static setter before sending the SAVE
        // intent, because the intent carries only the file name.
        Intent saveIntent = new Intent("com.mivorio.dev516441.app867202.Radio266297.PlaylistManager.action.SAVE",
                null, this, Radio266297_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266297_playlist.json");

        Radio266297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Built on the thread that creates the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Ids for the managed dialogs and the request code for the write-settings screen.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means no track to autoplay; set from the launch intent and cleared after its single use.
     */
    private int autoPlayIndex = -1;

    /**
     * Groups 1 to 3 also serve as permission request codes, so they must stay distinct from each
     * other and from other codes this activity passes to requestPermissions.
     */
    private final static int MENU_GROUP_RINGTONE      = 1;
    private final static int MENU_GROUP_NOTIFICATION  = 2;
    private final static int MENU_GROUP_ALARM         = 3;
    private final static int MENU_GROUP_SHARE         = 4;
    private final static int MENU_GROUP_TRACK_INFO    = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD      = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY          = 14;
    private final static int MENU_GROUP_RESUME        = 15;
    private final static int MENU_GROUP_PAUSE         = 16;
    private final static int MENU_GROUP_STOP          = 17;
    private final static int MENU_GROUP_RESET         = 18;
    private final static int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Each tick flips the time display between visible and invisible; places that stop the timer
     * set the view visible again, since a stop can leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {

                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void showToast(String message) {
        // Empty or null messages are dropped, and the single Toast is reused.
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

}
