/*
 * Runs a radio playlist screen. It shows the playlist in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and mirrors the player in play, pause and stop
 * buttons, a seek bar, a time label and a title line. The playlist either comes straight from
 * resource arrays or, when Playlist.hasResourceTracks says so, from Radio266288_PlaylistManager:
 * that manager is asked to load a saved JSON copy, or else to expand the playlist afresh, and it
 * answers through local broadcasts. Services are bound and receivers registered in onStart and
 * released in onStop. A launch-time auto-play request is carried out by refreshAdapter or the
 * player connection, whichever first has both playlist and service. Context-menu actions open
 * track info dialogs, share, manage the cache and set sounds, the last through a write-settings
 * step and a storage permission step.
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
 * Acts as its own click listener for the control buttons. It is also the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with list positions.
 */
public class Radio266288 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    private static boolean enabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266288_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event": "Radio" lower-cased plus the "_event" suffix.
     */
    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The sentinel -1 means not yet resolved. onCreate fills it once from AppInfo.getAppId, and
     * the share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int appIconRes = -1;

    // Local broadcast manager.

    private LocalBroadcastManager localBroadcastManager;

    // Permission support (Marshmallow and later)

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Together these hold a sound request across the settings screen and the permission dialogs.
     * pendingPermissionGroup keeps the menu group (1, 2 or 3) and pendingRingtoneType keeps the
     * list position; -1 in either means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingRingtoneType = -1;

    /**
     * Parks the request, then asks the user to grant system-settings write access. The positive
     * button opens this app's page of the write-settings screen, and the outcome is checked in
     * onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings




        (int ringtoneType, int position)
    {
        pendingPermissionGroup = ringtoneType;
        pendingRingtoneType = position;

        // Both buttons share one listener, which switches on which, so a negative click and a
        // cancel both drop the parked request.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent writeSettingsIntent;
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The package: data URI targets this app's own entry, and
                            // startActivityForResult makes onActivityResult run when the user
                            // comes back.
                            writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                            startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            // Fall through
                        default:
                            // Any button other than positive lands here, so no later callback
                            // finds a stale group or position.
                            pendingPermissionGroup = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or a touch outside the dialog also forgets the request.
                    pendingPermissionGroup = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Storage step of setting a sound; write-settings access is handled by the caller or by
     * onActivityResult. With WRITE_EXTERNAL_STORAGE already granted it sets the sound at once.
     * Otherwise it requests the permission, showing an explanation first when the platform asks
     * for one, and the answer reaches onRequestPermissionsResult with the group as request code.
     */
    private void requestPermissionForRingtone




        (int ringtoneType, int position)
    {
        // Parked again because this method is also the resume point after the settings screen, and
        // the rationale listener and onRequestPermissionsResult read these fields.
        pendingPermissionGroup = ringtoneType;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before without choosing not to be asked again, so an
            // explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The parked group doubles as the request code, so
                                    // onRequestPermissionsResult's cases 1 to 3 match the menu
                                    // groups.
                                    ActivityCompat.requestPermissions(
                                        Radio266288.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup
                                    );
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    // Fall through
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionGroup = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                // Same request without the explanation; the group again serves as the request
                // code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType
                );
            }
        } else {
            // Maps the menu group to a sound type. Groups 1 and 2 keep their value and group 3
            // becomes 4, the alarm value setRingtoneFromItem and getRingtoneTypeName expect; any
            // other group sets nothing.
            switch(ringtoneType) {
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;
                case 2:
                    setRingtoneFromItem(position, 2);
                    break;
                case 3:
                    setRingtoneFromItem(position, 4);
                    break;
            }
            // The request is finished in this branch, so the parked values are reset right away.
            pendingPermissionGroup = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Builds a two-button dialog whose OK and Cancel both go to okListener, which tells them apart
     * by its which argument. cancelListener covers a dismissal without a button.
     */
    private void showPermissionDialog


        (String message, Dialog.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    // Sets the given playlist item as ringtone (1), notification sound (2) or alarm sound (4).

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks run in this order: mounted storage, a playlist, a valid item, not a live stream
        // and, for the ringtone type only, a device with telephony. The first failure shows its
        // own toast and nothing is started.
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which falls through to the
                // could-not-get-item toast instead of reaching getItem.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type. Success or failure comes back as a RINGTONE_SET or
                        // ERROR local broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a sound type into its display name for toasts. Only 1, 2 and 4 are accepted. Anything
     * else, the menu group 3 included, throws IllegalArgumentException, which is why group 3 is
     * translated to 4 before it gets here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Compares the platform's external storage state with "mounted", the state for storage that is
     * present with read and write access; read-only or absent storage gives false.
     */
    private static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Audio service support.

    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver;

    // Playlist & Playlist Manager support

    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Ringtone support

    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist list UI components

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist state.

    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of refreshAdapter and the player connection acts on it also resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.hasResourceTracks returned true for this activity's track arrays. It
     * selects the playlist-manager route in onCreate and gates the save in onStop and the ad
     * refresh in onRestart.
     */
    private boolean playlistExpandable;
    private boolean shareInContextMenu = true;
    private boolean shareActionEnabled = true;
    /**
     * Package-visible flag saved with the instance state. showTrackInfo sets it; the info dialog's
     * OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the title line. It is kept so it survives recreation, and so the
     * stopped-state logic can tell whether the no-track text is showing.
     */
    private String statusText;

    // Player UI.

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, reset to 0
     * for each newly shown result and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These fields hold what the track info dialog shows; setTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item; showRefreshAction and
     * hideRefreshAction expand and collapse its action view through it.
     */
    private MenuItem refreshItem;
    /**
     * Holds a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu honours it once refreshItem is found. The flag is also saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; every route in onCreate that uses the playlist
     * manager sets it.
     */
    private boolean needRefreshAction;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Set when the cache service connects. Until then most cache actions fall back to startService
     * intents; cancelling a download does nothing.
     */
    private AudioCacheService cacheService;
    private PendingTaskHolder playbackTimer;

    /**
     * Stores the text in statusText before touching the view, so the text is kept even while the
     * view reference is null after onStop.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Views are looked up lazily because onStop drops trackTitleView and seekBar; the next
        // call finds them again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Resets both the bar and the label together; the stopped state uses this.
     */
    private void setSeekBarZero() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Phase of the pause blink: each run of blinkController shows the time when this is true,
     * hides it otherwise, then flips it.
     */
    private boolean blinkVisible = false;

    // Toast to show feedback text

    private Toast toast = null;

    // Activity title etc.

    private int toolbarColor;
    /**
     * Initial tint, replaced by applyToolbarColor once a toolbar theme or swatch colour is
     * available.
     */
    private int textColor = -536870913;
    private int controlsColor = -536870913;

    // Activity lifecycle.

    @Override public void onSaveInstanceState(Bundle bundle) {
        // The keys written here are read back in onCreate, not in onRestoreInstanceState, so a
        // renamed key must be changed in both places.
        super.onSaveInstanceState(bundle);

        // Track info, if shown/being built

        if (pendingItem != null) {
            // An item whose info was being fetched is stored, so a recreated activity knows the
            // progress dialog was up.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows and its view exists; otherwise
        // the key is absent and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Only defers to the base class; the saved keys are read in onCreate.
     */
    @Override protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list and restores the saved state. It then gets the playlist by one
     * of three routes: wait for a manager that is already loading, ask the manager to load the
     * saved copy, or build a static playlist from resources at once. Only the last route fills the
     * list here; the others fill it when a manager broadcast arrives after onStart has registered
     * the receiver.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Used for every receiver registration in onStart and every unregistration in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the Activity title

        setToolbarTitle(R.string.Radio266288_activity_title);

        // Create music controls

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout. NO_ID lets the inflated root keep its
        // own id instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null){
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain these four ids, because unlike the three buttons above the
        // lookups are used without a null check.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // Set up the RecyclerView parts

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that changes to its items do not change its own
        // bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as unset.
        if (appIconRes == -1) {
            appIconRes = AppInfo.getAppId(this);
        }

        // Retrieve any saved state

        boolean showingTrackInfo = false;

        // The local showingTrackInfo also turns true when a pending item was saved, so an
        // in-flight fetch counts as showing info for the load-age choice below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // The key is absent when the dialog was not visible at save time, giving 0.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Restored text goes to the title view straight away, so it shows before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch honours AutoPlayTrack; after recreation the request counts as
            // already handled.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launches not opened from the notification start the first track once both playlist
        // and service are ready; refreshAdapter and the player connection carry this out.
        autoPlayPending = bundle == null && !fromNotification;

        // Is the playlist manager already busy with this playlist?

        if (Radio266288_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266288_track_types, R.array.Radio266288_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress if the busy manager is expanding; if the menu is not built
            // yet, the request waits in startProgressWhenReady.
            if (Radio266288_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {

            // Can we reload/expand dynamic list items?

            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266288_track_types, R.array.Radio266288_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved copy; it expires after a day unless track info is being shown.

                long loadAge = 0;
                // loadAge stays 0 when track info is showing or being fetched, and is otherwise
                // one day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    loadAge = 86400000L;
                }

                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which
                // the receiver calls loadPlaylist to expand afresh.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.action.LOAD", null, this, Radio266288_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266288_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", loadAge);
                startService(loadIntent);
            } else {
                // No, it's just a static playlist with no dynamic entries, built from the resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The static route's folder must match the one loadPlaylist and onPrepareDialog
                // use, since asset paths are built from it.
                expander.folder = "Radio266288/radio_playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio266288_track_files,
                        R.array.Radio266288_track_titles,
                        R.array.Radio266288_track_descriptions,
                        R.array.Radio266288_track_types
                    );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id loadPlaylist assigns;
                // download-and-play requests send it to the service.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // Fills the list immediately; auto-play runs here only if the service is already
                // bound, otherwise the player connection does it.
                refreshAdapter();
            }
        }

        // Set the volume stream so the Volume position / hardware buttons work for the audio service.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // We're a content activity, so use content ads here

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine and save the current rotation

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        // Records the rotation current at creation; displayRotation stays -1 if no display is
        // returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tint things with the default color

        applyToolbarColor(-1);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a repeated
     * onStart does not repeat it, and onStop undoes each one.
     */
    @Override public void onStart() {
        super.onStart();

        // Remember our player mode

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Start and bind to the player service

        if (!serviceBound && !serviceStarting)
        {
            // Set before bindService, so a second onStart arriving before the connection sees the
            // bind in progress.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            // The player type 3 sent here matches the value this activity assigns to
            // audioService.playerType everywhere it addresses the service.
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheServiceBound is set as soon as the bind is requested, not on connection, so onStop
        // unbinds even if the service never connected.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Register our player broadcast receiver

        if (audioServiceReceiver == null) {
            // All five player broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter
                );
            }
        }

        // Register our Set Ringtone broadcast receiver

        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports success or failure through these two actions.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter
                );
            }
        }

        // Register our Playlist Manager broadcast receiver

        if (playlistManagerReceiver == null) {
            // Covers every answer of the manager's load, expand and save operations; registered
            // here and unregistered in onStop, so answers are received only while the activity is
            // started.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, intentFilter
                );
            }
        }

        // Sync the player controls with the current player state.

        syncPlayerUi();
    }

    /**
     * Returning from the stopped state refreshes ads only on the playlist-manager route.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        // Scroll position, player state and current index are written on every pause, so
        // restoreScrollPosition finds them next time.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Releases everything onStart acquired, plus any running cache check and the refresh progress.
     */
    @Override public void onStop() {
        super.onStop();

        // Save any changes to the playlist.

        if (playlistExpandable && !Radio266288_PlaylistManager.isSaving(this)) {
            // No save is issued while the manager reports one in progress.
            savePlaylist();
        }

        // Interrupting is allowed because the check's loop also stops on isCancelled.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(/*mayInterruptIfRunning=*/true);
            trackInfoLoader = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unbind from the player service

        if (serviceBound || serviceStarting) {
            // serviceStarting is checked too, because a bind that has not connected yet still has
            // to be unbound.
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister our player broadcast receiver

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister our Set Ringtone broadcast receiver

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister our Playlist broadcast receiver

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ends the pause blink; the player connection starts it again on the next bind if the
        // service is still paused on this playlist.
        if (blinkController != null) {
            blinkController.stop();
        }

        // Release our player UI

        trackTitleView = null;
        // Dropping these references makes the setters look the views up again and makes
        // syncPlayerUi refresh the title.
        seekBar = null;
        // Collapses refresh progress and clears any pending request to show it.
        hideRefreshAction();
    }

    /**
     * Cancels a running track info fetch and drops the service reference before the base class
     * tears the activity down.
     */
    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override protected void onUserLeaveHint() {
    }

    // Context menu support.

    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // Entries are added with the list position as item id and the action number as group id,
        // so index is the row the menu was opened on.
        int groupId = menuItem.getGroupId();
        int index = menuItem.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch(groupId) {
            // Groups 1 to 3 set the ringtone, notification sound or alarm sound. With
            // write-settings access the storage step runs now; without it the user is first sent
            // to the settings screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForRingtone(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForRingtone(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForRingtone(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Shares a plain-text line built from the item, falling back to naming the app
                // when the built text is empty.
                if (shareInContextMenu) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Shows the progress dialog; onPrepareDialog reads pendingItem and starts the fetch
            // for it.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            
            // Download, then play: only downloadable, non-live items qualify. A PLAY intent for
            // the audio service is wrapped in a PendingIntent and given to the cache service with
            // the download as its autoplay intent. A second PendingIntent carries a manager load
            // intent so the service can reload the saved playlist.
            case 11:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }

                    // Download/play now

                    final int requestId = RequestCodes.next();

                    final Playlist playlistPlaylist = playlist; 
                    final String itemTitle = item.title;

                    intent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                    if (playlistPlaylist != null) {
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlistPlaylist.id);
                    }

                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio266288_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", itemTitle);
                    }

                    Intent managerLoadIntent = Radio266288_PlaylistManager
                        .createLoadIntent(this, "Radio266288_playlist.json");
                    // Each PendingIntent gets its own code from RequestCodes.next(), so the load
                    // and play intents, and those made for other rows, do not replace one another.
                    PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                    PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);

                    if (playIntent != null) {
                        // With the cache service bound the download is requested directly.
                        // Otherwise a DOWNLOAD intent carries the same uri and autoplay intent,
                        // built on the application context.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues the item for caching without autoplay; live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.enqueueDownload(item.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancels the item's download. There is no intent fallback, so nothing happens while
            // the cache service is unbound.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
                
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(index);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the chosen row is the current track of the playlist the service
            // holds; otherwise the selection is ignored. Group 17 applies the same rule to stop.
            case 16:
                if (audioService != null && playlist != null) {
                    // Is the selected item in the currently playing playlist?

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Is the selected item in the currently playing playlist?

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the row's listening progress to 0. For the current track of the service's
            // playlist the player is reset too. For any other row only the cache record changes,
            // which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Is the selected item in the currently playing playlist?

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        changed = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        changed = true;
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }

                    // The whole list is redrawn because each row's cache info is read from the
                    // cache service's records.
                    if (changed) {
                        // Force the cache info to update.

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly or, without a bound cache service, through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above reports the item as consumed, even when its conditions failed
        // and nothing happened.
        return true;
    }

    /**
     * resultCode is not consulted; write access is checked again directly. If granted, the parked
     * request continues to the storage step; otherwise it is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both parked values must be set. Position 0 is valid, which is why -1 rather
                    // than 0 marks absence.
                    if (pendingPermissionGroup != -1 && pendingRingtoneType != -1) {
                        requestPermissionForRingtone(pendingPermissionGroup, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes are the menu groups passed to requestPermissions. On a grant the parked
     * position is applied with type 1, 2 or 4. A denial, or an empty result array as the platform
     * delivers for an interrupted request, sets nothing. The parked values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingRingtoneType = -1;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Options menu support.

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The menu content depends on state: share is promoted to an always-shown action with its
        // icon when enabled, and refresh is kept only while needRefreshAction is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {

            // Show the share item as an action. The menu item may not exist.

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {

            // Remove the default disabled share item.

            menu.removeItem(R.id.share);
        }

        // Keeping the reference lets showRefreshAction and hideRefreshAction drive the item; a
        // progress request that arrived before the menu existed is honoured now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item, showRefreshAction can only set its flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Saves the scroll position first: the expanded playlist replaces the list contents,
            // and refreshAdapter then restores the saved position.
            case R.id.refresh:
                savePlaylistState();
                loadPlaylist();
                handled = true;
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // The repeat items act only when a playlist exists; otherwise handled stays false and
            // the base class sees the item.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Uses the service when it has a track: its now-playing text, unless that is the
            // no-track placeholder, then a space and the current item's uri. For example, text
            // Song and uri U give the listening_to string for Song, then " U". Without a service
            // track the playlist's current item is used, and with nothing at all the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            // Stops the service whatever it is playing; reported as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items not handled above go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    // Dialogs.

    static private final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the activity's managed dialogs: showDialog creates each one once through
     * onCreateDialog and calls onPrepareDialog on every showing, until removeDialog discards it.
     */
    static private final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Item whose info is being fetched. It is set before the progress dialog shows and cleared
     * when the result is shown or the fetch fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background cache-state check started when the cache service connects and cancelled in
     * onStop.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Running info fetch, kept so the cancel paths and onDestroy can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * Address that isNewHtml treats as not worth fetching again. It is volatile, so a value
     * written on any thread is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            // Clearing the flag means the next save records the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Indeterminate because the fetch reports no progress.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling while a fetch runs stops it and removes the dialog, so the next
                // request creates a fresh one; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Called on every showing. For the info dialog it fills the rows from the trackInfo fields;
     * for the progress dialog it starts the fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final ScrollView scrollView;
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the flag is set and the view has been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // The title row always shows, with a placeholder when the title is empty; the rows
                // below follow another pattern.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row has a heading, a divider and a text. All three become visible,
                // with the text set, when the value is non-empty, and all three are GONE
                // otherwise. For example, after setTrackInfo the artist, album and year are "", so
                // those rows are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text just set has been laid
                        // out.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // A progress dialog restored without an item has nothing to fetch, so an
                // UnableToGetInfoTask is posted instead.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new UnableToGetInfoTask(this));
                    }
                    break;
                }

                if (item.type.isLiveStream()) {

                    // Streams are asked for their server metadata, unless the address
                    // already failed before; then only the basic info is shown.

                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadCallback callbacks = new TrackResultCallback(this, item);

                        // The task is kept in currentTask, so cancelling the progress dialog or
                        // onDestroy can stop it.
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        currentTask = task;
                        task.execute(new String[]{item.uri});

                    } else {

                        // Passing ShoutcastInfo.empty() makes setTrackInfo leave out the metadata
                        // lines.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {

                    this.pendingItem = item;

                    // It's a local asset, file or content stream. Pass it to the metadata extractor.

                    TrackInfoTask.Callback callbacks = new Radio266288_TrackInfoCallback(this, item);

                    // Assets are opened here on the UI thread and the descriptor is passed to the
                    // task; other items go to HttpInfoTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        currentTask = task;

                        try {
                            String assetPath = item.uri;
                            // The asset path is the playlist folder, a slash and the item uri:
                            // folder Radio266288/radio_playlist_4 and uri a.mp3 give
                            // Radio266288/radio_playlist_4/a.mp3. Without a playlist the static
                            // route's folder is used; an empty folder leaves the uri unchanged.
                            String playlistFolder = playlist != null ? playlist.folder : "Radio266288/radio_playlist_4";
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a ShowTrackInfoTask for
                            // the item is posted in place of the fetch result.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callbacks);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Finishes a fetch: it clears the task and the pending item at once, then on the handler
     * removes the progress dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next fetch gets a newly created
                    // progress dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info fields from the item and, for streams, the server metadata.

    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        String shoutcastText;
        // Null, or the object ShoutcastInfo.empty() returns (compared with != and so by
        // reference), means no metadata; any other result adds the stream lines.
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title follows a blank line: item title Station and song title Song give
            // Station, two line separators, then Song.
            trackInfoTitle = result.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each formatted from a string resource.
            shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, result.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so the dialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null address other than lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // Utility UI-related methods.

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
        // Applies the mode to the service and the local playlist, then saves the enum name under
        // REPEAT_MODE; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message; the menu callers pass null and stay
        // silent.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and, separately, on the service's playlist,
     * which may be another object. The name is then saved as PLAYLIST_MODE, the key
     * getPlaylistMode reads first.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode repeatMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = repeatMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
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
     * Builds the title, then artist, album and year in parentheses, then the uri, skipping empty
     * parts, and wraps the result in the listening_to string. For example, title Song, artist Ann,
     * empty album, year 1999 and uri U give Song (Ann, 1999) U. With no title the uri alone is
     * used; with neither, an empty string is wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                // Append artist etc. if possible

                boolean addParen = false;
                final String author = item.artist;
                final String description = item.album;
                final String year = item.year;

                String authorDesc = "";

                // addParen records whether authorDesc holds anything yet, so a comma goes only
                // between parts and the parentheses appear only when there is at least one part.
                if (author != null && author.length() > 0) {
                    authorDesc += author;
                    addParen = true;
                }
                if (description != null && description.length() > 0) {
                    if (addParen) {
                        authorDesc += ", ";
                    }
                    authorDesc += description;
                    addParen = true;
                }
                if (year != null && year.length() > 0) {
                    if (addParen) {
                        authorDesc += ", ";
                    }
                    authorDesc += year;
                    addParen = true;
                }
                if (addParen) {
                    trackTitle += " (" + authorDesc + ")";
                }

                if (item.hasUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                text = trackTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows pause only while this playlist is the one playing; the play and pause buttons are set
     * opposite to each other, so exactly one of them is visible.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text colour from the argument or, for -1, from the toolbar theme's primary colour;
     * if the theme attribute does not resolve, -1 keeps the current textColor. controlsColor comes
     * from the theme's secondary colour with textColor as fallback. The play, pause and stop icons
     * and both labels are then tinted.
     */
    private void applyToolbarColor


        (int color)
    {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            textColor = color;
        }
        controlsColor = textColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Playlist expansion and adapter support.

    private void loadPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it as
        // Radio266288_playlist.json. A playlist with this activity's folder, id and modes is first
        // set as the manager's current playlist. Progress is shown until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        Intent intent =
            new Intent("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266288_PlaylistManager.class)
        ;

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio266288/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio266288_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266288_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266288_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266288_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266288_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266288_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist. It then
     * restores the saved scroll position and, if both playlist and service exist, carries out a
     * pending auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266288));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts a track when the service is stopped, or paused on another playlist;
            // any other case plays nothing. For example, autoPlayTrack 3 with the service paused
            // on this playlist starts nothing but still clears the request.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                // Cleared whether or not playback started, so the request runs at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!isCurrentPlaylist) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }
            // Reached after either kind of request, so both are spent together.
            autoPlayPending = false;
        }
    }

    /**
     * Preference file for the audio settings; the repeat and shuffle modes live here, apart from
     * the per-activity file that holds the scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence is the saved PLAYLIST_MODE, then the local playlist's mode, then the service's,
     * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Reads the listIndex saved by savePlaylistState from this activity's own preferences; 0 when
     * none is stored.
     */
    void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, as with an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current index as it
                        // stands, which may be -1.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows refresh progress now if the menu item exists; otherwise the flag stays true for
     * onCreateOptionsMenu to act on.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the flag as well, so a later menu build does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Hands the new playlist to the audio service, keeping the current track position.

    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one. Otherwise, if the service's
        // playlist is the same playlist, the new list takes over the service's current track and
        // playback state before the handover. For example, a service index of -1 and a current
        // item whose uri sits at row 4 of the new list give current index 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with it; when isEqualTo holds, the index step is skipped and only
                // the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is derived again when it is missing or does not point at the
                    // service's current item: first by item, then by uri, and -1 when the service
                    // has no current item.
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
                    // An index that isValidIndex rejects leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Broadcast Receivers from local Services

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    // Broadcast receiver for cache service status changes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's answers to this activity; local broadcasts are delivered on the main
     * thread, so fields and views are changed there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before playlist is replaced, so it tells whether the service had no
                // playlist or the old one.
                boolean isCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat always restarts at OFF on a load. Shuffle takes getPlaylistMode's answer,
                // read while the old list is still in place as its fallback.
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldPlaylistOrder = getPlaylistMode();
                // The loaded playlist is taken from the manager's static current playlist, not
                // from the broadcast.
                Playlist expandedPlaylist = Radio266288_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistOrder;
                    // Service first, then the list, then the save; refreshAdapter may start a
                    // pending auto-play on the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded copy is saved again, now carrying the repeat and shuffle modes
                    // just applied.
                    savePlaylist();
                    // If the service had the old list or none, it is given the new one even when
                    // syncServicePlaylist returned early.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();

                    // Resumes the pause blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved copy could be loaded, so expand the playlist again.

                loadPlaylist();

            } else if ("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without the save, since loadPlaylist's
                // SAVE_AFTER_EXPANDING extra already asked the manager to save.
                boolean isCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldPlaylistOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio266288_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden for every expansion answer, including one where the manager
                // had no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do.

            } else if ("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has an effect, which is to end the refresh progress.
                final String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    // Broadcast Receiver from Audio Service

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is dropped unless the service is on this activity's playlist, so
         * playback of another playlist never moves these controls.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                // Update the UI to reflect the player's state.

                switch (newState) {
                    // Preparing shows the now-playing text, switches to the pause button, ends any
                    // blink and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkController != null) {
                            // The blink is stopped only when the time view exists, and the view is
                            // then forced visible because the blink may have left it hidden.
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through syncPlayerUi, which restarts the once-a-second progress
                    // updates.
                    case Playing:
                        syncPlayerUi();
                        updateControls(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused brings back the play button and starts the time blinking.
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        setSeekBarZero();
                        updateControls(false);

                        // Stop the blink

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Undo any error display

                        if (statusText != null) {
                            // The title is cleared on stop unless it already shows the no-track
                            // text; a message set by the ERROR broadcast is cleared this way.
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list to show the new state.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so each one reflects the new player state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                final int time;
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Both branches read the same SEEK_POSITION, default 0; only the bar update
                    // depends on finding the view.
                    time = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    time = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no-track placeholder. While stopped, new text
                // blanks the title unless the placeholder is showing. For example, stopped with
                // title "" and text Song gives ""; stopped with the placeholder showing and text
                // Song gives Song.
                String trackText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (! statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Selects the row in the local playlist. If the adapter has an item there and the service is
     * bound, it hands the playlist to the service and starts playback at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is checked through the adapter, so a row the adapter cannot supply plays
        // nothing.
        final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index)
                ;

                // Starting the service, not just binding, keeps it running after this activity
                // unbinds.
                startService(intent);

                // Forces syncPlayerUi to set the title from the service's now-playing text.
                trackTitleView = null;

                // If not bound yet, binding with the same intent follows and onServiceConnected
                // syncs the UI; otherwise the UI is synced now.
                if (! serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist.
     * The title is set only when trackTitleView is null, which onStop and playTrack arrange.
     */
    void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Let's get the UI updating its counter etc.

                int curPos = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setCurrentTime(curPos != -1 ? TimeFormatter.format(curPos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the once-a-second progress loop; progressRunnable posts itself
                        // again while the service plays.
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            // Update the button icons etc. based on our current player state.

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Core test used throughout: true only with both objects present and the local playlist
     * isSameAs the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist())
            ;
    }

    /**
     * Saves the current playlist as Radio266288_playlist.json through the manager, whose static
     * current playlist is set first so the SAVE request works on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.action.SAVE", null, this, Radio266288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266288_playlist.json");

        // Update the cached copy before saving.

        Radio266288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks, off the UI thread, that the cache service's per-item records match the files on disk
     * and the player's state, and redraws the list if any record changed.
     */
    final class TrackInfoLoader extends AsyncTask {

        /**
         * Set by the cache connection before execute; every field access in doInBackground goes
         * through it.
         */
        Radio266288 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground; a cancelled run changes
            // nothing on screen.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Update the UI

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {

                // Check the cached files and update the cache service state if it doesn't match.

                boolean cacheEventsEnabled = CachePreferences.isCacheEnabled();
                // Both flags are read once per run: whether caching is on decides if cached files
                // count, and auto-download decides if queued items are queued again.
                boolean queueEventsEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Get the current item (since only it can be playing or paused).

                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist an empty item stands in for the current one;
                    // the isCurrentPlaylist tests below keep such rows out of the state updates
                    // anyway.
                    AudioItem currentItem =
                        isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty()
                        ;

                    boolean changed = false;
                    int mPlaylistCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < mPlaylistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked available loses that mark if caching is off, it
                                // has no file name, or its file is gone. For example, file name
                                // a.mp3 whose cached path does not exist makes it unavailable and
                                // sets changed.
                                if (cacheItem.available) {
                                    if (!cacheEventsEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record not marked available becomes available
                                    // when caching is on and its file exists, and drops back to
                                    // NONE otherwise; either way the list is redrawn.
                                    if (!cacheEventsEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued items are queued again only when auto-download is on and
                                // the item is downloadable and not live.
                                if (queueEventsEnabled && itemState == CacheItem.CacheState.QUEUED) {

                                    // Queue the download again.

                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {

                                    // If the item is playing, and it's not the current playlist or the current item,
                                    // reset the item state to be stopped.

                                    if (! isCurrentPlaylist || ! isCurrentItem) {
                                        // A record still marked playing or streaming for a row
                                        // that is not the service's current item is set to
                                        // STOPPED.
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Ensure we have the correct playback/streaming state set.

                            if (isCurrentPlaylist && isCurrentItem) {

                                // Set the state based on the player state

                                if (activity.audioService.isPlaying()) {
                                    // For the service's current item the record mirrors the
                                    // player: STREAMING or PLAYING while playing, PAUSED while
                                    // paused. Any other player state skips to the next row through
                                    // continue, leaving the record and changed as they were.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }

                    return changed;

                } else {

                    // Without a player service only the file checks run; queue and playing-state
                    // handling are skipped.
                    boolean changed = false;
                    int mPlaylistCount = activity.playlist.size();
                    for (int i = 0; i < mPlaylistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!cacheEventsEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEventsEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                    return changed;
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return false;
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // Reachability checking.

    @Override protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray
        ()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Write-settings access is a runtime question only from API 23; earlier versions always answer
     * true.
     */
    private boolean canWriteSettings


        ()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager
     * counts as having it.
     */
    private boolean hasTelephony


        ()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * A toolbar colour of -1 leaves the controls' background unchanged. The status bar colour then
     * sets the text tint, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }

    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the local playlist to the service, replacing what it held, and starts at the
        // local current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEvent();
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
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local selection and redraw the list, without playing.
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
            // Shuffle toggles on what getPlaylistMode reports: SEQUENTIAL goes to SHUFFLE,
            // anything else to SEQUENTIAL.
            Playlist.ShuffleMode order = getPlaylistMode();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF.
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

    // Playlist list item callbacks.

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid row. Each entry uses the row position as item id and an
        // action number as group, which onContextItemSelected switches on.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag; setRingtoneFromItem checks
            // telephony again before acting.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries depend on the record: remove when a file is cached, cancel while
            // queued or downloading, otherwise download-and-play and add-to-cache.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getCacheItem(item.uri).state;
                if (cacheService.hasCachedFile(item.uri)) {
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
     * Connection to the player service. On connect it syncs the UI, makes the activity and service
     * share one playlist object where possible, and performs any auto-play that refreshAdapter
     * could not yet do.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {

            // Get the player from the service binder.

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // From here the bind counts as complete; onStop resets serviceStarting along with this
            // flag.
            serviceBound = true;

            syncPlayerUi();

            // Paused on this playlist at connect time means the time starts blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs the local one replaces the local
                // object, so both sides share one playlist and its current index; a different
                // non-empty one stays with the service.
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
                    // A service with no playlist, or an empty one, receives the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in refreshAdapter, this starts the track only when the service is stopped, or
                // paused on a different playlist. It clears both requests so refreshAdapter won't
                // repeat them.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Same rule as in refreshAdapter, evaluated after the handover above; whichever
                // request exists is cleared here whether or not it played.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connect selects the cache files and starts a fresh
     * TrackInfoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the cache service from the service binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // audio_cache.dat is switched to before the load of Radio266288_cache.dat is
            // requested.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio266288_cache.dat");
            // Started only after cacheService is set, because doInBackground returns false at once
            // without it.
            trackInfoLoader = new TrackInfoLoader();
            trackInfoLoader.activity = Radio266288.this;
            trackInfoLoader.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playbackTimer = null;
        }
    };

    // Blinks the current time while paused.

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; ticks do nothing until the
        // view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so dialog work posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Progress loop: it updates the bar and label from the service position and posts itself again
     * after 1000 ms while the service plays. It stops by not posting again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    // -1 means no position, and the label then reads 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar only the label is updated, and currentTimeView carries
                    // the next post.
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rotation read in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats onCreate's banner call once a delayed ad load is signalled.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
