/*
 * Runs a radio playlist screen. It shows the list in a RecyclerView, binds to AudioService to play
 * tracks and to AudioCacheService to download and cache them, and mirrors playback state from
 * local broadcasts. The playlist either comes from Radio246061_PlaylistManager, which loads or
 * expands a saved JSON list and answers through broadcasts handled by PlaylistManagerReceiver, or
 * is built in place from resource arrays. onStart binds both services and registers the receivers,
 * and onStop undoes both, so many calls check audioService or audioCacheService for null.
 * Context-menu entries set ringtones through a chain of write-settings and storage permission
 * steps, share text, fetch track info into a dialog, or manage cached downloads.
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
 * Acts as the click listener for its own player buttons and as the adapter's item-click and
 * context-menu callback. That is why refreshList passes this activity three times when it creates
 * the PlaylistAdapter.
 */
public class Radio246061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy showDialog mechanism. onCreateDialog builds the dialog and
     * onPrepareDialog fills or starts it. DIALOG_GETTING_TRACK_INFO is a progress dialog that
     * starts the fetch, and showTrackInfo later replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Overwritten in onStart with the value from PodcastPreferences each time the activity becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Together with pendingRingtoneType, this carries a ringtone request across the asynchronous
     * permission detour. The code is the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and the type field holds the playlist position. -1 in either means nothing is pending, and
     * every path that ends the request resets both.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting. shareMenuShown decides whether the
     * toolbar share action is kept or removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * it is saved across recreation, and onCreate uses it to pick a zero maximum age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Read by hasNewHtml: a live stream whose uri equals this value gets empty stream info instead
     * of a new fetch. It is saved and restored under the key LastBad7Html. Because it is volatile,
     * a write from any thread becomes visible to the reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it from the view and onPrepareDialog re-applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * The text of the track info dialog sections. showTrackInfo fills them, onPrepareDialog shows
     * a section only when its text is non-empty, and they are saved across recreation so a rotated
     * dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once per dialog creation in onCreateDialog. It stays null until DIALOG_TRACK_INFO
     * has been created, which is why onPrepareDialog and onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. Context-menu group 6 sets it before showDialog,
     * onPrepareDialog reads it to start the fetch, and showTrackInfo, the cancel handler and
     * onDestroy clear it. It is saved as GettingTrackInfo so the fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any. The progress dialog's cancel handler and onDestroy use it to
     * cancel the task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText and compared with the no_track string to decide whether the title may be
     * blanked.
     */
    private String statusText;

    private static boolean analyticsEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();


    /**
     * Set from Playlist.hasResourceTracks over the track type and file arrays. When true, the list
     * goes through Radio246061_PlaylistManager (load, save on stop, refresh action, ad refresh on
     * restart). When false, onCreate builds the list directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppId and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenActionReady
     * records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenActionReady;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list shown on screen. PlaylistManagerReceiver replaces it with the manager's list, and
     * audioServiceConnection replaces it with the service's copy when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. It stays non-null
     * after unbinding in onStop until the activity is destroyed.
     */
    private AudioService audioService;
    /**
     * Set to true in onStart right after bindService and again when the connection arrives. onStop
     * uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    /**
     * The bound cache service, or null. Context-menu cache actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private PendingTaskHolder cacheObserver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * View references looked up lazily on first use. onStop drops seekBar and trackTitleView, so
     * the next lookup after a restart finds the current views.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Reconciles cache records with disk and playback. It is started when the cache service
     * connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * A single Toast is reused by showToast, so quick mode changes replace the shown text instead
     * of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB values with alpha 0xDF over white. applyThemeColors replaces textColor from the toolbar
     * theme or the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is true only once the connection has arrived. serviceBindRequested is true from
     * bindService onward, so onStop unbinds in either state and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * autoPlayPending asks to start track 0 on a fresh launch not opened from a notification.
     * autoPlayTrack is a specific position from the launch intent, with -1 meaning none. Whichever
     * of refreshList or audioServiceConnection first sees both a playlist and the service consumes
     * them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Each timer tick shows or hides the time view and flips this flag, so the elapsed time
     * flashes while playback is paused. Stop handlers make the view visible again after stopping
     * the timer.
     */
    private boolean titleBlinkVisible = false;
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * A no-argument Handler uses the looper of the creating thread, which for an activity is the
     * main thread. Runnables posted here therefore touch views and dialogs safely from background
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to load this screen's
     * cache data before CacheSyncTask starts. The task's activity field must be set before
     * execute, because doInBackground dereferences it immediately.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246061_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio246061.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and observer are cleared. audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246061_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch colour, so the controls bar keeps its colour. The text
     * colour is passed through, and applyThemeColors resolves it from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Compares with isSameAs(), not identity, so a reloaded copy of the same list still counts as
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever either side is null, so callers can use it as a guard before touching
        // audioService.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the result stays true. From M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of the ringtone chain when system settings are not writable. The positive button
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the chain from there. Negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(goToSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * True when there is no TelephonyManager at all. False only when the phone type is NONE, which
     * hides the ringtone entry and makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or absent volume yields false, and setRingtone then
     * shows the no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Second step of the ringtone chain. If storage writing is already granted, it maps the code
     * straight to a RingtoneManager type, for example code 2 with position 5 calls setRingtone(5,
     * TYPE_NOTIFICATION), and clears the pending pair. Otherwise it requests the permission, first
     * showing an explanation dialog when the platform asks for one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingPermissionRequestCode because the
                                // listener runs later. It matches the requestCode recorded on
                                // entry.
                                ActivityCompat.requestPermissions(Radio246061.this, permissions, pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when the write-settings screen was started. The result code is
        // ignored and the grant is re-read with canWriteSettings, then the chain continues only if
        // both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1) {
                    if (pendingRingtoneType != -1) {
                        requestStoragePermission(pendingPermissionRequestCode, pendingRingtoneType);
                    }
                }
            } else {
                // Leaving the settings screen without granting ends the ringtone request.
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Reached for every request code, so the base class still sees results it started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone request codes, and each maps to its RingtoneManager type,
        // using the position saved in pendingRingtoneType. An empty grantResults, as when the
        // request is interrupted, or a denial sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every code, including those handed to super, so a finished or foreign result
        // always leaves nothing pending.
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (artist, album, year) uri" from the parts that are present. For example, title
     * Song, artist A, no album, year 1999 and uri u gives "Song (A, 1999) u". Without a title the
     * uri alone is used, and with neither the empty description is passed on. The result is always
     * wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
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
                if (hasArtist || hasAlbum || hasYear)
                    title += ")";
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * A null view is ignored. Play, pause and stop do nothing while the service is unbound.
     * Previous and next go to the service only when it is playing this list, otherwise they just
     * move the local current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                Intent serviceIntent;
                // The service is given this screen's list before the play intent, so the track
                // index in the intent refers to this list. With no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (view.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (view.getId() == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it starts from
            // OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Each entry's group id is the action code and its item id is the list position, which
     * onContextItemSelected decodes. Positions outside the playlist get no menu, and a null item
     * at a valid position gets a generic header and no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int layoutPosition) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(layoutPosition)) {
            AudioItem item = playlist.getItem(layoutPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, layoutPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. Notification and alarm entries depend
            // only on their flags.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, layoutPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, layoutPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, layoutPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, layoutPosition, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for downloadable items while the cache service is bound. A
            // cached file offers removal (19), a queued or downloading item offers cancel (13),
            // and anything else offers download-and-play (11) and add-to-cache (12).
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, layoutPosition, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, layoutPosition, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, layoutPosition, 0, R.string.audio_context_menu_download);
                    menu.add(12, layoutPosition, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * An item id of -1 goes to the base class. Every known group returns true even when a guard
     * inside skips the action, and unknown groups fall to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Groups 1 to 3 enter the ringtone chain. The storage step comes directly when
            // settings are writable, otherwise the write-settings step comes first and later hands
            // over to the storage step. Both steps remember the group and position.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Shares plain text describing the long-pressed item through the system chooser flow
            // of ACTION_SEND. With no playlist or no item a toast is shown and nothing is started.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            String text = trackDescription;
                            if (text.length() == 0) {
                                // Fallback text naming the app, used when the description comes
                                // out empty.
                                String appName = AppInfo.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // track info
            case 6:
                // Only records the item and shows the progress dialog. onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // download and play when ready
            case 11: {
                // Download, then play when ready. Live streams and non-downloadable items are
                // skipped.
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next().
                    // PendingIntents are matched by intent filter fields and request code, not
                    // extras, so without distinct codes an earlier download's PendingIntent with
                    // stale track index extras could be reused.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    // The play intent is fired by the cache service when the download completes.
                    // It carries the track index, the playlist id, the manager's action prefix, an
                    // optional title and a nested PendingIntent that loads
                    // Radio246061_playlist.json through the playlist manager.
                    Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio246061_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                    }
                    Intent playlistLoadIntent = Radio246061_PlaylistManager.createLoadIntent(this, "Radio246061_playlist.json");
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                    PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (contentIntent != null) {
                        // Bound service: call it directly. Unbound: send the same request as a
                        // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, contentIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", contentIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // queue download for later
            case 12: {
                // Queue for later download without autoplay. Live streams are skipped, and with
                // the service unbound the request goes as a DOWNLOAD intent with AUTOPLAY false.
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    if (selectedItem.isDownloadable()) {
                        if (selectedItem.type.isLiveStream()) {
                            break;
                        }
                        Intent serviceIntent = null;
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // cancel pending, queued or in-progress download
            case 13:
                // Cancelling needs the bound service, and there is no intent fallback here.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // remove cached item
            case 19: {
                // Removes the cached copy, either directly or through a DELETE intent when the
                // cache service is unbound.
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selectedItem.uri);
                        startService(serviceIntent);
                    } else {
                        audioCacheService.removeCachedFile(selectedItem.uri);
                    }
                }
                break;
            }
            // Both groups play the given position the same way a row tap does.
            case 14:
            case 15: {
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause (16) and stop (17) act only when the service is on this same list and the
            // position is playable. Auto-play is turned off first.
            case 16:

                if (audioService != null) {

                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }

                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            // reset
            case 18: {
                // Reset. When the service is on this list, the player is reset and the item's
                // saved cache progress goes to 0. When it is on another list, only the progress is
                // reset, and that needs the cache service. The rows are redrawn only when
                // something was done.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

            }
            // Ends the case-18 block. Without it control would fall into default and return the
            // base class result.
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh that began before the menu existed is replayed
     * through showRefreshAction now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items not handled here fall through to the base class through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Falls through on purpose. The first matching case sets mode and the later null
            // checks keep it, so repeat_mode_single gives ONE_TRACK and then skips the ALL_TRACKS
            // assignment. Passing a null message means no toast.
            case R.id.repeat_mode_off:
                mode = Playlist.RepeatMode.OFF;
            case R.id.repeat_mode_single:
                if (mode == null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                }
            case R.id.repeat_mode_all:
                if (mode == null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                }
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Same fall-through pattern for shuffle, with a null message so no toast is shown.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            case R.id.shuffle_mode_on:
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setPlaylistMode(shuffleMode, null);
                break;
            // Prefers the service's now-playing text plus the current item's uri, skipping text
            // equal to no_track. Without a loaded service track it describes the playlist's
            // current item, and an empty result falls back to the app name.
            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            trackDescription = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                String text = trackDescription;
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the controls stub, wires buttons and the list, restores saved dialog and refresh
     * state, decides auto-play, then gets the playlist. It either starts a manager LOAD
     * (expandable lists), builds it from resources, or, when the manager is already loading, waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246061_activity_title);

        // Inflate player controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is absent after it has been inflated once, so a second lookup returns null and
        // the block is skipped. NO_ID keeps the inflated layout's own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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
        // These four ids are expected in the inflated controls layout.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // Set up recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get up to speed if restarting from saved state

        if (accentColor == -1) {
            // Only computed once, since later runs see a value other than -1.
            accentColor = AppInfo.getAppId(this);
        }
        // The local copy is also set when a fetch was pending, so the playlist load below uses a
        // zero maximum age in either case, while the field reflects only the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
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
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extras count only on a fresh start. After recreation auto-play is not
            // repeated.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // No auto-play when opened from a notification or restored from saved state.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is still loading from an earlier instance, no new load is started and the
        // result arrives through PlaylistManagerReceiver.
        boolean loading = Radio246061_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246061_track_types, R.array.Radio246061_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero maximum age is passed when track info was showing or being fetched.
                // Otherwise the cached file may be up to 86400000 ms old, which is 24 × 60 × 60 ×
                // 1000.
                long maxAgeMillis = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000; // 24 hours
                Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.action.LOAD",
                        null, this, Radio246061_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246061_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(serviceIntent);
            } else {
                // The non-expandable path builds the list synchronously from the resource arrays
                // under the asset folder, with the saved shuffle mode, repeat OFF and the class
                // name as id. refreshList then shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246061/radio_playlist_17";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio246061_track_files, R.array.Radio246061_track_titles,
                        R.array.Radio246061_track_descriptions, R.array.Radio246061_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                resourceExpander.shuffleMode = shuffleMode;
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept, so only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246061_track_types, R.array.Radio246061_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio246061_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs its UI work through handler.post, so fetch callbacks may call it from any thread. The
     * title gains the stream's song title after a blank line, for example item title Jazz and song
     * Tune gives Jazz, two line separators, then Tune. The stream block lists status, listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are cleared, since only
     * title, stream block and description come from this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and pending item before posting means a cancel that comes in during
        // the post finds nothing to cancel.
        trackInfoTask = null;
        // Clearing these before posting means a later recreation does not restart a fetch that has
        // already answered.
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // recreates it and its cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compares by reference with the shared empty instance that onPrepareDialog
                    // passes when a stream's info is not fetched.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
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
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url gives false, and while
     * lastBadHtml is null every non-null url counts as new.
     */
    private boolean hasNewHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Requires the bound cache service and a non-empty path, then checks that the file at the
     * service's cached path exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * A requested colour of -1 means use the primary colour of the toolbar theme. If that theme
     * attribute does not resolve (0), the previous textColor is kept. The accent colour starts as
     * the text colour and is replaced by the theme's secondary colour when the theme resolves.
     */
    private void applyThemeColors(int requestedTextColor) {
        if (requestedTextColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.textColor = requestedTextColor;
        }

        accentTextColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), textColor);
            this.accentTextColor = accentTextColor;
        }

        // SRC_IN tints the button icons with the text colour while keeping their shapes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks storage, playlist, position, live stream and, for TYPE_RINGTONE, a phone radio, each
     * failing with a toast. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int listPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(listPosition)) {
                    selectedItem = playlist.getItem(listPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtone.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, and
     * setRingtone, the only caller path here, passes just these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * statusText is recorded even when the title view is missing, so the text survives a save and
     * restore and is re-applied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The item is read through the adapter, so nothing plays before refreshList has set one up.
     * Nothing happens while the service is unbound. Clearing trackTitleView makes syncPlayerUi,
     * which sets the title only when that field is null, load the new now-playing text.
     */
    private void playTrack(int layoutPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(layoutPosition);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(layoutPosition) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", layoutPosition);
                startService(serviceIntent);
                trackTitleView = null;
                // If the service was started but not yet bound, binding now lets
                // audioServiceConnection sync the UI when it connects.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built from the expander's settings (folder, automatic
     * source, saved shuffle, repeat OFF, class name as id) but without withResources. The manager
     * expands it from the four resource arrays and, with SAVE_AFTER_EXPANDING, writes it to the
     * JSON file. The PLAYLIST_EXPANDED broadcast delivers the result.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio246061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246061/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio246061_PlaylistManager.setPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246061_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246061_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246061_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246061_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246061_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows refresh progress, which hideRefreshAction ends when the expansion broadcast or its
        // error arrives.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and later just swaps its playlist. Auto-play runs only when both
     * playlist and service are present, otherwise the flags wait for audioServiceConnection.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio246061));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed even when playback does not start, so a busy service is
            // never interrupted later by a stale request.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the service is stopped, or is paused on a different list.
                // Otherwise the flag is cleared without interrupting what is playing.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file for PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onItemClick(int layoutPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (layoutPosition < 0) {
            return;
        }
        playTrack(layoutPosition);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void restoreScrollPosition() {
        // Scroll back to the saved list position, if any.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int viewIndex;
            // Defaults to the top of the list when nothing was saved.
            viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index in the
     * activity's preferences.
     */
    private void saveListState() {

        if (layoutManager == null) {
            return;
        }

        // Get position of the top item showing in the recycler view.
        int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION occurs when no row is fully visible, for example during layout or with an
        // empty list, so 0 is stored instead.
        if (viewIndex == RecyclerView.NO_POSITION) {
            viewIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", viewIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overrides the base class with an empty body, so nothing runs when the user leaves through
     * Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task only if one is running. With no
                // task the dialog just closes, and pendingTrackItem stays set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            // The dialog only has its layout here. onPrepareDialog fills the text each time it is
            // shown, and either button or a cancel clears showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (title, artist, album, year, stream, description) is shown
     * with its heading and rule when its text is non-empty and hidden with GONE otherwise. An
     * empty title shows track_has_no_title. For the progress dialog, it starts the fetch suited to
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        AudioItem trackItem;
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because before layout the ScrollView has no
                                // content height, and scrollTo would clamp to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case the
            // dialog opens at once with empty stream info. Other items use AssetInfoTask for
            // bundled assets and HttpInfoTask for anything else. Every path stores the task so
            // cancel and onDestroy can stop it.
            if ((trackItem = pendingTrackItem) != null) {
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio246061$15(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Callback loader = new Radio246061$16(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(loader);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackUri = trackItem.uri;
                            // Asset uris are relative to the playlist folder. For example, folder
                            // Radio246061/radio_playlist_17 and uri a.mp3 open
                            // Radio246061/radio_playlist_17/a.mp3. A null or empty folder leaves
                            // the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Radio246061/radio_playlist_17";
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio246061$17(this, trackItem));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // Reached when the progress dialog is re-shown with no pending item, for example
                // after recreation once the fetch had finished.
                if (handler != null) {
                    handler.post(new Radio246061$18(this));
                }
            }
        }
    }

    /**
     * Ad refresh happens only for the expandable list setup.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scroll position is taken live from the dialog view only while it is showing. Otherwise the
     * key is absent and onCreate reads the default 0. GettingTrackInfo is written only when a
     * fetch is pending, so its absence restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being kept through a configuration change rather than finishing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On connect it syncs the controls and starts the blink if this list is paused. It adopts the
     * service's list when it is the same list, so rows show the service's index and state. It
     * gives this list to the service when the service has none or an empty one, and leaves a
     * different non-empty service list alone. Auto-play then follows the same rule as refreshList.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, which may already be empty, hence the
            // null checks below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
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
                    // Auto-play may start only on a stopped service or one paused on a different
                    // list. Both flags are cleared whether or not it starts.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
                    if (autoPlayTrack >= 0) {
                        if (mayStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each step checks its own flag or field, so a repeated onStart without onStop neither binds
     * twice nor registers a receiver twice. The receivers use LocalBroadcastManager, so only
     * broadcasts sent inside this process reach them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed.
                // Playback intents are sent separately through startService.
                Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so onStop unbinds even if the connection never
            // came.
            cacheServiceBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date with whatever the service is already doing. It does
        // nothing until the service has connected.
        syncPlayerUi();
    }

    /**
     * Only acts when the service is playing this list. A position of -1 shows 0:00. While playing
     * it starts progressRunnable one second later, which keeps itself going.
     */
    void syncPlayerUi() {
        String text;
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean active = audioService.hasTrack();
                if (active) {
                    // The title is set only when the cached view reference is null, which
                    // playTrack and onStop arrange, so an error or custom title set since then is
                    // not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    } else {
                        text = "0:00";
                    }
                    setTimeText(text);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes seek bar and elapsed time from the service each second and reposts itself only
     * while the service is playing, so the loop ends by itself on pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int milliseconds;
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setTimeText(TimeFormatter.format(milliseconds));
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

    /**
     * Looks the view up on first use so callers can run before the controls exist. A missing view
     * makes the call do nothing.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels cache syncing,
     * unbinds both services, unregisters every receiver, stops the blink and clears cached views
     * so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSaving = Radio246061_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        if (titleBlinkTimer != null) {
            titleBlinkTimer.stop();
        }
        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The list is handed over through the manager's static setPlaylist before the SAVE intent, and
     * the manager reads it from there.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.action.SAVE",
                null, this, Radio246061_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246061_playlist.json");
        Radio246061_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Moves the service's playback position onto a freshly loaded list. If the service holds a
     * different list that is not the same as the new one, it returns without touching the service.
     * Otherwise it carries over the current index and playback state, then gives the list to the
     * service.
     */
    private void syncServicePlaylist(Playlist audioPlaylist) {
        if (audioService != null && audioPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(audioPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when its item matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, an item now at position 6 in the
                    // new list sets index 6, and no match leaves index -1, which isValidIndex
                    // rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = audioPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = audioPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (audioPlaylist.isValidIndex(index)) {
                        audioPlaylist.setCurrentIndex(index);
                    }
                }
                audioPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(audioPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then the shown list's mode, then
     * the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Updates both the shown list and the service's list so they agree, then persists the mode for
     * getPlaylistMode. Callers from the options menu pass null, so they get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, the local list through its field, and REPEAT_MODE
     * is persisted under the same preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Null or empty text shows nothing. The Toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * A playing state counts only if the service is on this list. Play and pause swap visibility,
     * so exactly one of them shows once both views exist.
     */
    private void updateControls(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded now. Otherwise the request is
     * remembered and onCreateOptionsMenu replays it once the menu is built.
     */
    private void showRefreshAction() {
        boolean progressWhenRefreshItemReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenRefreshItemReady = false;
        }
        progressWhenActionReady = progressWhenRefreshItemReady;
    }

    /**
     * Also clears any remembered request, so a later menu build does not start the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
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
     * LOADED replaces the list, forces repeat OFF and the saved shuffle mode, syncs the service,
     * redraws, saves, and hands the list to the service if it was free or on the old list.
     * NOT_LOADED falls back to expanding from resources. EXPANDED does the same swap without
     * saving and ends the refresh progress. ERROR ends the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, because after that isSameAs() would compare
                // with the new list. True when the service has no playlist yet or is playing the
                // one this screen had.
                boolean servicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio246061_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so any auto-play in refreshList
                    // sees the service already holding this list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinkTimer != null) {
                                    titleBlinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the loaded branch, taken before playlist is replaced.
                boolean servicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio246061_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Every broadcast is ignored unless the service is playing this screen's list, so events about
     * another list never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();
            if (!isPlaying) {
                return;
            }
            // Stopped resets the seek bar and time, shows play, stops the blink and blanks the
            // title unless it is the no_track text. Playing resyncs and stops the blink. Paused
            // starts it. Preparing shows the new now-playing text and zeroes progress. After any
            // state the rows are redrawn.
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);
                        updateControls(false);
                        if (titleBlinkTimer != null) {
                            if (timeCurrentView != null) {
                                titleBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    case Playing:
                        syncPlayerUi();
                        updateControls(true);
                        if (titleBlinkTimer != null) {
                            if (timeCurrentView != null) {
                                titleBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (titleBlinkTimer != null) {
                            if (timeCurrentView != null) {
                                titleBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is blanked unless the current title is already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title. A null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Compares each playlist item's cache record with the file on disk and with what the service
     * is playing, and updates the record through the cache service. It reports through its Boolean
     * result whether any record changed, and onPostExecute then redraws the list. Fields are read
     * straight from activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio246061 activity;

        /**
         * Checks isCancelled before each item, so onStop's cancel stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With the service bound, playback state is reconciled as well as file
                // availability. The else branch only fixes availability.
                if (activity.audioService != null) {
                    boolean servicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so matches is never true for an entry of this list.
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            // Holds for at most the item the service is playing, and only when the
                            // service is on this list.
                            boolean currentItemMatches = audioItem.matches(currentItem);
                            // A record marked available whose file is missing, or whose cache is
                            // disabled, becomes unavailable. A DOWNLOADED record not marked
                            // available becomes available if its file exists, and otherwise resets
                            // to NONE.
                            if (activity.audioCacheService.isItemReady(key)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);
                                if (item.available) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemAvailable(key, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemAvailable(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above, so a record just
                                // reset to NONE is still judged by its earlier state here.
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // enqueued again. Items marked PLAYING or STREAMING that are not
                                // the service's current item become STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaying || !currentItemMatches) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and it is left as it is when stopped.
                            if (servicePlaying) {
                                if (currentItemMatches) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only availability is reconciled. continue skips records
                    // that are already consistent, so changed becomes true only when a record was
                    // updated.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isItemReady(key)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);
                                if (item.available) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(key, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemAvailable(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
