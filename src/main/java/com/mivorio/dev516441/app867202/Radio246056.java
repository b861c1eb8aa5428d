/*
 * Shows a radio playlist built from string-array resources and lets the user play, pause, stop and
 * step through it through a bound AudioService. Each row also offers long-press actions: track
 * info, sharing, setting the track as ringtone, notification or alarm sound, and offline caching
 * through a bound AudioCacheService. When Playlist.hasResourceTracks reports expandable tracks,
 * the list comes from Radio246056_PlaylistManager, which loads a saved JSON copy or re-expands the
 * resources and answers with local broadcasts; otherwise onCreate builds the list at once. onStart
 * binds the services and registers the receivers, and onStop saves the playlist and releases both,
 * so these steps pair up across each start/stop cycle. The playlist object is shared with the
 * audio service whenever the two are judged the same, and the ringtone permission chain keeps its
 * progress in pendingRequestType and pendingTrackIndex.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-tap and
 * long-press listener; refreshList passes this three times to the PlaylistAdapter, so taps land in
 * onItemClick and menus in onCreateContextMenu.
 */
public class Radio246056 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" key.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    // Context menu groups
    private static final int MENUGROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids 1, 2 and 3 also serve as runtime-permission
     * request codes. requestRingtonePermission passes the group id to requestPermissions and
     * onRequestPermissionsResult switches on it, so another permission request in this class must
     * not reuse these numbers.
     */
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    /**
     * Items added under these groups take the playlist position as their item id, so
     * onContextItemSelected picks the action from getGroupId and the track from getItemId.
     */
    private static final int MENUGROUP_PLAY_AS_DOWNLOAD = 11;
    private static final int MENUGROUP_OFFLINE_DOWNLOAD = 12;
    private static final int MENUGROUP_OFFLINE_CANCEL = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_PLAY_CACHED = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_RESET = 18;
    private static final int MENUGROUP_OFFLINE_REMOVE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog: the indeterminate spinner shown while
     * metadata is fetched, and the result dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, read back in onActivityResult; it stays
     * clear of the group ids that are used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Returned as the analytics activity type and lowercased by getAnalyticsEvent into the event
     * name "radio_event".
     */
    private static final String EVENT_CATEGORY = "Radio";

    /**
     * Name of the saved playlist copy that the playlist manager loads and saves, and that the
     * download auto-play path reloads through a pending intent.
     */
    private static final String PLAYLIST_CACHE_FILE_NAME = "Radio246056_playlist.json";
    /**
     * Asset folder holding this playlist's tracks; it becomes the playlist folder and prefixes
     * asset names when track info is read from an asset.
     */
    private static final String PLAYLIST_NAME = "Radio246056/radio_playlist_11";

    /**
     * Local copies of the RingtoneManager types so getRingtoneTypeName can switch on them;
     * setAsRingtone receives these values, not the menu group ids.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    
    // Resources from appinfo
    int appNameId = -1;

    // Member variables
    private Playlist playlist;

    /**
     * Menu group (1, 2 or 3) of a ringtone request that is waiting on a permission dialog, the
     * settings screen or the permission result, and -1 when none is in flight. The grant, denial,
     * cancel and back paths set it and pendingTrackIndex back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that the waiting ringtone request applies to, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text on screen rather than queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it may still point at the previously bound service.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection is delivered, while serviceBinding turns true as
     * soon as bindService is called. onStart checks both so it binds only once, and onStop unbinds
     * when either is set, which also covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager: onStart
     * creates and registers it only when null, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started on every cache-service connection and cancelled in onStop.
     */
    private Radio246056.CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Set true right after bindService in onStart, before any connection arrives, so onStop pairs
     * the bind with an unbind.
     */
    private boolean cacheBound;
    private PendingTaskHolder pendingLoad;

    /**
     * Switches for the long-press entries, each checked again when the chosen entry is handled;
     * shareActionEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Looked up lazily with findViewById and cached. trackTitleView is reset to null by playTrack
     * and onStop, which makes the next updateNowPlaying rewrite the title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Visibility that the next blink tick applies; it is flipped after every tick.
     */
    private boolean textBlinkVisible = false;
    // Blinks the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setTimeText, so ticks before the first time text
            // do nothing.
            if (currentTimeView != null) {
                // Alternates on each tick, visible then invisible then visible, which makes the
                // paused time blink. The Preparing, Playing and Stopped handlers stop the timer
                // and force the view visible, so it is not left hidden.
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Found lazily by progressUpdater and by the Stopped and position broadcasts; onStop resets it
     * to null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * True while the track-info result dialog is meant to be shown. Both dialog exits clear it,
     * and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the spinner dialog is active. It is
     * saved in instance state so the fetch restarts after recreation, and cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, kept so that cancelling the spinner and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewHtml compares against. It is volatile, so a write made on another
     * thread is seen by the UI thread, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the toolbar keeps its refresh action; set when the resources contain tracks that
     * need expansion.
     */
    private boolean refreshNeeded;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether this playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests from a fresh launch: autoPlayTrack holds the index from the
     * AutoPlayTrack extra or -1, and autoPlayPending means play track 0. Whichever of refreshList
     * and onServiceConnected first has both a playlist and the service consumes them, whether or
     * not anything plays.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean configChanging;

    /**
     * Set in onCreate and used without null checks by playTrack, onClick and the receivers, so
     * those paths expect onCreate to have run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item captured in onCreateOptionsMenu. It is null when the menu has not been
     * built or the action was removed, and then the animation calls only record a request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * Colors set by onToolbarSwatchReady and applyToolbarColors. onCreate calls
     * applyToolbarColors, which replaces the initial values when a color is given or the toolbar
     * theme resolves.
     */
    private int toolbarColor;
    private int currentColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by the
     * track-info code run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Text used when sharing a track
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year) uri" with empty parts left out, or just the uri when
        // the title is empty, and wraps the result in the listening_to string. For title "Song",
        // no album, artist "Band", year "1999" and uri "a.mp3", the inner text is "Song (Band,
        // 1999) a.mp3"; a null item gives the string with an empty name.
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackName = title;

                // Album, artist, year
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist and year is
                // non-empty, and the parts that are present are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    // Add in parentheses
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackName += year;
                            }
                        }
                    }
                    trackName += ")";
                }

                // Remote source
                if (item.hasUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // With no title, the uri alone names the track; a null or empty uri leaves the
                // name empty.
                String file = item.uri;
                if (file == null || file.length() <= 0) {
                    file = "";
                } else {
                    file = item.uri;
                }

                trackName = file;
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    // Activity properties
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246056_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes treated as this activity's parents, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Activity overrides
    @Override
    public void onDelayedAdLoad() {
        // Runs once the base class loads ads after a delay; the banner goes into the same content
        // layout that onCreate fills.
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused. onPrepareDialog refills their contents
        // on every showing, and removeDialog forces a fresh build the next time.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflator = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing with OK or by cancelling clears the flag, so the dialog
                            // is not shown again after recreation.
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
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running. removeDialog discards the spinner so
                        // the next request builds a new one, and clearing pendingTrackInfoItem
                        // keeps onSaveInstanceState from restarting the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // In the result dialog, artist, album, year, stream info and description each show their
        // heading, divider and text together when the text is non-empty, and hide all three
        // otherwise. showTrackInfo blanks artist, album and year, so after that method those three
        // sections are hidden.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    // A null or empty title falls back to the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View subView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                subView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (subView != null) {
                        subView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the dialog has been
                            // laid out; before layout the scroll view has no content height to
                            // scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (subView != null) {
                        subView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask unless the uri equals lastBadHtml.
                // In that case the result dialog opens at once with the empty ShoutcastInfo and no
                // network request is made.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Radio246056$15 callback = new Radio246056$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Radio246056$16 callback = new Radio246056$16(this, item);

                    // Other items are read from a packaged asset or over HTTP, and both paths
                    // report to the same callback object built from this activity and the item.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset names are relative to the playlist folder, or to PLAYLIST_NAME
                            // when no playlist exists yet; an empty folder leaves the name as it
                            // is. For uri "a.mp3" and the default folder, the opened path is
                            // "Radio246056/radio_playlist_11/a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : PLAYLIST_NAME;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio246056$17(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, a runnable built from this activity is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new Radio246056$18(this));
                }
            }
        }
    }

    /**
     * Takes the fetched metadata for item, or null or the empty info when there is none. The fetch
     * state is cleared at once so a recreation after this point does not restart the request. The
     * dialog work is posted to uiHandler so it runs on the main thread, whichever thread calls in.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The empty info is compared by reference, so only that exact object counts as
                    // no info. With info, the title gets the current song after a blank line
                    // ("Jazz FM", two newlines, "Tune"), and the stream section lists status,
                    // current and unique listeners, peak, maximum and bitrate on separate lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        String status;
                        // Any non-zero online value counts as online.
                        if (info.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = status + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These three sections are cleared and so hidden. The description comes from
                    // the playlist item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. A null uri is never new,
     * and while lastBadHtml is null every non-null uri is.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Second step of setting a sound, after write-settings access. The request is recorded first
     * so the asynchronous permission result can finish it; when storage access is already granted,
     * the sound is set at once and the record is cleared.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, a confirm dialog explains the need
            // first: OK launches the system request with the stored group id as the request code,
            // while Cancel or back drop the pending request. Otherwise the system request is made
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why permission is needed
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio246056.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, set the ringtone
            switch (type) {
                // Maps the menu group to the RingtoneManager type. Any other type value sets
                // nothing but still clears the pending request.
                case MENUGROUP_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENUGROUP_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENUGROUP_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound when Settings.System.canWrite is false. A confirm dialog leads
     * to the system write-settings screen for the package named in the uri, opened with
     * REQUEST_WRITE_SETTINGS_PERMISSION so onActivityResult can continue with
     * requestRingtonePermission; Cancel or back drop the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Permissions needed to set custom ringtone
        pendingRequestType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Fill list
    private void refreshList() {
        // Attaches the adapter on first use and afterwards only swaps its playlist. It then
        // restores the scroll position and consumes any one-shot auto-play request.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246056));
        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play happens only when the service is stopped, or is paused on a different
            // playlist; a playing service, or one paused on this playlist, is left alone. A
            // specific track wins over the first-track default, and both requests are cleared
            // either way. With no service yet, they stay pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                // Option to auto-play a specific track if not already playing
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistChanged = !playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Auto-play first track
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistChanged = !playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && playlistChanged) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Functions
    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat choices under a fixed file name; the scroll position goes
        // instead to the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one, the mode falls back to the playlist's, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is
     * not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            // Restore saved shuffle setting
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

    private void restoreListPosition() {
        // Restore list scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Position saved by saveListPosition, or 0 when none is stored.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        // Save list scroll position
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that case is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state and current track are written alongside the scroll
                        // position; commit writes synchronously, and this runs from onPause.
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Returns false when either the service or the playlist is missing; otherwise the answer
        // comes from Playlist.isSameAs.
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(audioPlaylist);
        }

        return false;
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and is on this playlist. If the service
        // plays another playlist, this screen still offers Play.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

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
     * Label for a RingtoneManager type, used in error toasts. Anything other than ringtone,
     * notification or alarm throws, and setAsRingtone only passes those three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount, which reports MEDIA_MOUNTED_READ_ONLY,
        // does not.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE hides the
        // ringtone entry and blocks setting a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view serves as the progress indicator. If the menu
        // is not built yet, the request is recorded and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a pending start is dropped.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0, write-settings access is granted at install time, so only newer
        // versions need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private static String getAnalyticsEvent() {
        // Produces "radio_event" from EVENT_CATEGORY.
        String event = String.format("%s_event", EVENT_CATEGORY.toLowerCase());
        return event;
    }

    private void setAsRingtone(int position, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item found, and
        // each failure ends in a toast. Live streams have no file to use, and ringtones are
        // refused without telephony. Otherwise SetRingtoneService gets the item, the playlist
        // folder and the type, and reports back by local broadcast to SetRingtoneReceiver.
        if (Radio246056.isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // Finds the time view on first use and keeps it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so it can still be saved and
        // re-applied after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by its which argument; back or a
        // touch outside goes to cancelListener. The dialog is shown directly rather than managed,
        // so it is not recreated after a configuration change.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void playTrack(int index) {
        // Moves the playlist cursor first. Playback starts only when the adapter has an item at
        // index and the service is connected; without a service, only the cursor moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem searchItem = null;
        if (adapter != null) {
            searchItem = (AudioItem) adapter.getItem(index);
        }

        if (searchItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The service is started as well as bound, so playback outlives the binding; the
                // index travels in TRACK_INDEX.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying rewrite the title for the
                // new track.
                trackTitleView = null;
                // If no connection is live yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the controls when it arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Writes the mode to both the activity's playlist and the service's, which may be the same
        // object, and stores it so getPlaylistMode returns it later. Menu calls pass a null
        // message so they stay silent; mode must not be null, since name() is called on it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the repeat mode on the service and the playlist and stores it under REPEAT_MODE.
        // Playlists received from the playlist manager are reset to OFF in
        // PlaylistManagerReceiver.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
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

    private void updateNowPlaying() {
        // Acts only while the service is on this playlist. The title is set only when the view
        // reference was reset, so text delivered later by broadcasts is not overwritten on every
        // refresh.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means the service has none, and "0:00" is shown.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // While playing, progressUpdater is scheduled one second out, and it keeps
                // rescheduling itself until playback stops.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist does not travel in the intent. It is handed over through the manager's
        // static setter, which is called before startService so it is in place when the save is
        // requested.
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.action.SAVE",
            null, this, Radio246056_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);

        // Doesn't use broadcasts so set current playlist
        Radio246056_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Asks the playlist manager to expand the playlist from the track resources
    private void loadPlaylistFromResources() {
        // Sends an EXPAND request with a playlist built without withResources, carrying the
        // folder, the modes and this class name as its id. The manager is told which string arrays
        // hold files, titles, descriptions and types, and to save the result under the cache file
        // name. The refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
        // stops it.
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio246056_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio246056_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio246056_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio246056_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio246056_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio246056_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Sync the new playlist's position and state with the audio service
    private void showPlaylistDefaults(Playlist freshPlaylist) {
        // If the service's playlist isEqualTo the activity's playlist, which callers have already
        // set to the fresh list, only the playback state is copied. Otherwise the fresh list must
        // be the same as the service's playlist, or the method returns and leaves the service
        // untouched.
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(freshPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the service's current
                    // item; otherwise the current item is searched for in the fresh list, first by
                    // item and then by uri. For example, index 3 pointing at another item, with
                    // the current uri found at 5, makes 5 the fresh current index; an invalid
                    // result leaves the cursor alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = freshPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = freshPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (freshPlaylist.isValidIndex(index)) {
                        freshPlaylist.setCurrentIndex(index);
                    }
                }
                // The fresh list takes the service's playback state and is then installed in the
                // service. With no service playlist, the state copy is skipped but the fresh list
                // is still installed.
                freshPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 3;
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Per-second progress tick: reads the service position into the seek bar and the time
        // text. It reposts itself only while playing, on the seek bar when that exists and
        // otherwise on the time view.
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Listener methods
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            String event = getAnalyticsEvent();
            String activity = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Built only for a valid position, and every entry's id is that position. Track info needs
        // an item, the ringtone entry needs telephony, and the cache entries need a downloadable
        // item and a bound cache service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                // A cached file offers removal, a queued or downloading item offers cancel, and
                // anything else offers both play-as-download and add-to-cache.
                if (audioCacheService.hasCachedFile(item.uri)) {
                    contextMenu.add(MENUGROUP_OFFLINE_REMOVE, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(MENUGROUP_OFFLINE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(MENUGROUP_PLAY_AS_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    contextMenu.add(MENUGROUP_OFFLINE_DOWNLOAD, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    // Overrides
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group that requestRingtonePermission passed. An empty
        // grantResults, as for an interrupted request, counts as denied, and a denial sets
        // nothing.
        switch (requestCode) {
            case MENUGROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENUGROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, so the next long-press starts with no pending request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code does not show whether access was granted, so canWriteSettings is asked
        // again. On success the flow continues to the storage permission with the recorded group
        // and track; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Returning from write settings permission dialog
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // Show dialog for next step
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Permission not granted
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            String event;
            String activity;

            int id = view.getId();
            // Play hands this playlist to the service and resumes at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    event = getAnalyticsEvent();
                    activity = getActivityTitleForAnalytics();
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
                // When the service is on this playlist it skips tracks itself;
                // isPlayingThisPlaylist returning true also means audioService is non-null.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Update the playlist to play the previous item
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Update the playlist to play the next item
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
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle reads the mode through getPlaylistMode, so the saved preference decides;
                // any mode other than SEQUENTIAL counts as on, and the tap switches it off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon when enabled, and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when refreshNeeded. Keeping a reference lets the animation
        // expand it, and a request made before this point is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;

        switch (item.getItemId()) {
            // Saves the scroll position, then re-expands the playlist from resources; the list is
            // redrawn when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                // Expand the playlist again
                itemSelected = true;
                saveListPosition();
                loadPlaylistFromResources();
                String event = getAnalyticsEvent();
                String activity = getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat changes are applied, and reported as handled, only when a playlist
                // exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            }
            case R.id.share: {
                // The share text prefers what the service is playing, skipping the no_track
                // placeholder, and appends the current item's uri; with no service track, it
                // describes the playlist's current item. For example, now-playing "Tune" with uri
                // "a.mp3" gives listening_to("Tune") followed by " a.mp3". If nothing produced
                // text, the app name fills in.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // We have a current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                itemSelected = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemSelected = true;
                break;
            }
        }

        // Items handled here return true; anything else, and the shuffle items, also reach the
        // base class.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions, and -1 goes straight to the base class.
        int id = item.getItemId();
        if (id != -1) {
            Intent intent;
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENUGROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Only records the item and shows the spinner; onPrepareDialog starts
                            // the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENUGROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs write-settings access first and storage access
                        // second. Each step records the group and position so the chain can resume
                        // after the system screens.
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENUGROUP_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(MENUGROUP_RINGTONE, id);
                        }
                    }
                    break;
                case MENUGROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENUGROUP_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(MENUGROUP_NOTIFICATION, id);
                        }
                    }
                    break;
                case MENUGROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENUGROUP_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(MENUGROUP_ALARM, id);
                        }
                    }
                    break;
                case MENUGROUP_PLAY_AS_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Downloads a stored track and plays it when the download is ready. The
                        // PLAY intent for AudioService names the track index, the player type, the
                        // playlist id, the manager action prefix and the title, plus a second
                        // pending intent that reloads the saved playlist from
                        // PLAYLIST_CACHE_FILE_NAME.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;

                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // pending intents that differ only in extras would otherwise match one
                            // another and share a single set of extras.
                            int requestCode = RequestCodes.next();
                            // Intent that starts playback once the download is ready
                            Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                                null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio246056_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent =
                                Radio246056_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILE_NAME);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested through a DOWNLOAD intent with AUTOPLAY
                                // set.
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
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio246056.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENUGROUP_PLAY:
                case MENUGROUP_PLAY_CACHED:
                    // Play the selected track
                    playTrack(id);
                    String event = getAnalyticsEvent();
                    String activity = getActivityTitleForAnalytics();
                    break;
                case MENUGROUP_OFFLINE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Queues a plain download with no auto-play; live streams and items that
                        // are not downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENUGROUP_OFFLINE_CANCEL:
                    // Cancelling works only through a bound cache service, unlike download and
                    // removal, which fall back to intents.
                    if (playlist != null) {
                        // Stop download
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENUGROUP_OFFLINE_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENUGROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the player only when the service is on this
                        // playlist and the row is the current track.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENUGROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENUGROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean playStopped = false;
                        // For the current track, the player is reset and the saved progress set to
                        // 0; for any other track, only the progress is set to 0, which needs the
                        // cache service. The list is redrawn when either happened.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            playStopped = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            playStopped = true;
                        }

                        if (playStopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENUGROUP_SHARE:
                    if (shareMenuEnabled) {
                        String message = "";
                        boolean cancel = false;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // describeTrack wraps its text in listening_to, so the app-name
                                // fallback applies only if that string formats to nothing.
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                            } else {
                                cancel = true;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            cancel = true;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (!cancel) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are read back in onCreate, not in onRestoreInstanceState, and must
        // be spelled the same in both places.
        super.onSaveInstanceState(savedInstanceState);

        // Saving the item being fetched makes onCreate treat the info dialog as active, and the
        // restored spinner then restarts the fetch.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is read from the live dialog only while it is showing;
        // otherwise nothing is stored under TrackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is read back in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio246056_activity_title);

        // Fills the controls stub with the radio layout. With NO_ID the inflated root keeps the id
        // from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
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
        // These four views must exist in the controls layout; a null from findViewById would throw
        // here.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the RecyclerView to have a fixed size
        recyclerView.setHasFixedSize(true);
        // Use a layout manager to manage items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppId(this);
        }

        boolean showingDataDialog = false;
        // A recreated activity restores the track-info state; showingDataDialog becomes true when
        // either the result dialog or a fetch was active.
        if (savedInstanceState != null) {
            showingDataDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDataDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingDataDialog = true;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh create, so recreating the
            // activity does not restart a track. A launch from a notification never auto-plays the
            // first track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }

        // Load playlist
        boolean expanding = Radio246056_PlaylistManager.isLoading(this);
        if (!expanding) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246056_track_types, R.array.Radio246056_track_files);
            if (playlistExpandable) {
                // Initiate load of the saved playlist
                refreshNeeded = true;
                long maxAgeMilliseconds = 0;
                // MAX_AGE_MILLISECS is 0 while a track-info dialog is being restored; otherwise it
                // is the one-day value, 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int.
                if (!showingDataDialog) {
                    // Maximum age of the saved playlist (1 day)
                    maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.action.LOAD",
                    null, this, Radio246056_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_NAME;
                builder = builder.withResources(this,
                    R.array.Radio246056_track_files,
                    R.array.Radio246056_track_titles,
                    R.array.Radio246056_track_descriptions,
                    R.array.Radio246056_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // Built synchronously from the four string arrays, so the list can be shown
                // immediately.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh create computes these flags; a recreated activity has already restored
            // them.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.hasResourceTracks(this, R.array.Radio246056_track_types, R.array.Radio246056_track_files);
                playlistExpandable = refreshNeeded;
            }
            // An expansion still running from before keeps the refresh animation going until its
            // broadcast arrives.
            if (Radio246056_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show content ad
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColors take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent only when neither bound nor binding; the connection callback
        // then syncs the playlists and handles auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start, and cacheBound is set before the connection
        // arrives.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Create receivers
        if (audioReceiver == null) {
            // Receivers are created and registered only when absent, so repeated onStart calls
            // never register twice; local broadcasts reach only receivers in this process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs with any service reference left from an earlier connection, so the controls can
        // refresh before the new binding completes.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on return only for playlists handled by the playlist manager.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list view scroll position
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist unless a save is already running
        if (playlistExpandable && !Radio246056_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache sync reads this activity's fields on a background thread; it is cancelled
        // first, before the cache service it reads is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even when the bind was only started; bindService registered the connection
        // object either way.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping the cached views makes the next title update and progress tick look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch; on recreation, the fetch's state has already been
        // saved by onSaveInstanceState.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // This is the only place the service reference is cleared.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary color of -1 means none was found, and the controls' background is left
        // unchanged; the text color is applied in both cases.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // Apply text color to the player controls; -1 takes it from the toolbar theme
        if (textColor == -1) {
            // A textColor of -1 takes the primary color of the toolbar theme; if that theme
            // attribute does not resolve, currentColor keeps its previous value.
            int primaryThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0) {
                currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, primaryThemeId));
            }
        } else {
            currentColor = textColor;
        }
        toolbarTextColor = currentColor;

        // toolbarTextColor is derived from the toolbar theme with currentColor as the fallback
        // argument; the controls themselves are tinted with currentColor.
        int primaryThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (primaryThemeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, primaryThemeId), currentColor);
        }

        int color = currentColor;
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the color.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(color);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(color);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls, then starts the blink if the service is paused on this
            // playlist.
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Paused
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks receives this playlist. If the service already holds
                // the same playlist, the activity adopts the service's object so both share one
                // cursor and state, and the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a valid playlist, set current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Get current playlist from audio service if it matches this activity's playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update list to reflect current playlist
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }

                // Uses the same auto-play rule as refreshList; the check runs after the adoption
                // above, against the service's current playlist.
                boolean mayAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Play track as well if service available
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play first track
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at its files, then starts a CacheSyncTask with an explicit
            // back-reference to bring the cache states in line with this playlist.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246056_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio246056.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);

                switch (playbackState) {
                    // Preparing shows the new title and the Pause button early, stops any blink
                    // with the time visible, and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused blinks the time while the Play button returns.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopped clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Update the progress bar
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. While stopped, a non-empty
                // text blanks the title unless the title is unset or already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on track change
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's answers to LOAD, SAVE and EXPAND requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new playlist to the service is decided before the swap: true
                // when the service has no playlist or the same one as the old list, and false when
                // there is no service.
                boolean matchesAudioService = true;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        matchesAudioService = true;
                    } else {
                        matchesAudioService = false;
                    }
                } else {
                    matchesAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The playlist comes from the manager's static holder, not from the intent. Repeat
                // is reset to OFF and shuffle to the saved mode before the list is synced with the
                // service and shown.
                Playlist freshPlaylist = Radio246056_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    // Swap in new playlist
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    showPlaylistDefaults(playlist);
                    refreshList();

                    // Save copy of playlist for fast next launch of activity
                    savePlaylist();

                    // matchesAudioService is true only when audioService was non-null, so this
                    // call has a service.
                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved playlist not loaded, so expand it again
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist but without a save, since the EXPAND request
                // already asked for saving after expanding. The refresh animation stops even when
                // no playlist was produced.
                boolean matchesAudioService = true;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        matchesAudioService = true;
                    } else {
                        matchesAudioService = false;
                    }
                } else {
                    matchesAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist freshPlaylist = Radio246056_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    // Swap in new playlist
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    showPlaylistDefaults(playlist);
                    refreshList();

                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Update post-refresh UI components
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING affects this
                // screen, by stopping the refresh animation.
                final String serverStatus = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (serverStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(serverStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Playlist failed to refresh
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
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
     * Background pass that brings each track's cache record in line with the files on disk and
     * with what the service is playing. It returns whether any record changed, so onPostExecute
     * can redraw the list. It reads the activity's fields through radio, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio246056 radio;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist trackList = radio.playlist;
            boolean updatedList = false;
            if (trackList != null && radio.audioCacheService != null) {
                // With the cache disabled, every file counts as missing, so available items are
                // marked unavailable and downloaded ones are reset to NONE.
                boolean isCacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // For another playlist, the current track is AudioItem.empty() and
                    // matchingPlaylist is false, so the play-state block below marks nothing.
                    boolean matchingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (matchingPlaylist) {
                        currentTrack = radio.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int totalItems = radio.playlist.size();
                    for (int i = 0; i < totalItems; i++) {
                        // Cancellation is checked before each item, and the changes made so far
                        // are returned.
                        if (isCancelled()) {
                            // Sync operation cancelled
                            return updatedList;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            // Update cache items list state to match actual cache files
                            String realUrl = item.uri;
                            AudioItem itemTrack = item;
                            boolean matchingItem = itemTrack.matches(currentTrack);

                            // Only items whose cache record is ready are checked against disk; the
                            // play-state block below runs for every item.
                            if (radio.audioCacheService.isItemReady(realUrl)) {
                                // Deal with errors first, if any
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(realUrl);
                                // An available item whose file is gone is marked unavailable. A
                                // DOWNLOADED item becomes available if its file exists and drops
                                // to NONE otherwise, and both DOWNLOADED outcomes count as a
                                // change.
                                if (cacheItem.available) {
                                    // Item marked as available but file may be missing
                                    boolean isFileAvailable = false;
                                    String cachedFileName = cacheItem.fileName;
                                    if (isCacheEnabled && radio.audioCacheService != null) {
                                        if (cachedFileName != null && cachedFileName.length() > 0) {
                                            if (new File(radio.audioCacheService.getCachedPath(cachedFileName)).exists()) {
                                                isFileAvailable = true;
                                            }
                                        }
                                    }
                                    if (!isFileAvailable) {
                                        radio.audioCacheService.setItemAvailable(realUrl, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item marked as downloaded but file may be missing
                                    boolean isFileAvailable = false;
                                    String cachedFileName = cacheItem.fileName;
                                    if (isCacheEnabled && radio.audioCacheService != null) {
                                        if (cachedFileName != null && cachedFileName.length() > 0) {
                                            if (new File(radio.audioCacheService.getCachedPath(cachedFileName)).exists()) {
                                                isFileAvailable = true;
                                            }
                                        }
                                    }
                                    if (isFileAvailable) {
                                        radio.audioCacheService.setItemAvailable(realUrl, true);
                                    } else {
                                        // Reset state to None
                                        radio.audioCacheService.setItemState(realUrl, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }

                                // Handle non-error states
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items are queued again if they are
                                // downloadable and not live. A PLAYING or STREAMING record for a
                                // track the service is not playing becomes STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    if (!matchingPlaylist || !matchingItem) {
                                        // Not actually playing the item
                                        radio.audioCacheService.setItemState(realUrl, CacheItem.CacheState.STOPPED);
                                        updatedList = true;
                                    }
                                }
                            }

                            // Set play/pause state for item
                            if (matchingPlaylist && matchingItem) {
                                // Item is currently playing/paused
                                if (radio.audioService.isPlaying()) {
                                    // Playing
                                    if (radio.audioService.isStreaming()) {
                                        // The current track is marked STREAMING or PLAYING while
                                        // playing, or PAUSED while paused; a stopped service
                                        // leaves its record as it is.
                                        radio.audioCacheService.setItemState(realUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(realUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedList = true;
                                } else if (radio.audioService.isPaused()) {
                                    // Paused
                                    radio.audioCacheService.setItemState(realUrl, CacheItem.CacheState.PAUSED);
                                    updatedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the file checks run, using the same rules
                    // as above.
                    int totalItems = radio.playlist.size();
                    for (int i = 0; i < totalItems; i++) {
                        if (isCancelled()) {
                            // Sync operation cancelled
                            return updatedList;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            // Update cache items list state to match actual cache files
                            String realUrl = item.uri;

                            if (radio.audioCacheService.isItemReady(realUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(realUrl);
                                if (cacheItem.available) {
                                    // Item marked as available but file may be missing
                                    boolean isFileAvailable = false;
                                    String cachedFileName = cacheItem.fileName;
                                    if (isCacheEnabled && radio.audioCacheService != null) {
                                        if (cachedFileName != null && cachedFileName.length() > 0) {
                                            if (new File(radio.audioCacheService.getCachedPath(cachedFileName)).exists()) {
                                                isFileAvailable = true;
                                            }
                                        }
                                    }
                                    if (!isFileAvailable) {
                                        radio.audioCacheService.setItemAvailable(realUrl, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item marked as downloaded but file may be missing
                                    boolean isFileAvailable = false;
                                    String cachedFileName = cacheItem.fileName;
                                    if (isCacheEnabled && radio.audioCacheService != null) {
                                        if (cachedFileName != null && cachedFileName.length() > 0) {
                                            if (new File(radio.audioCacheService.getCachedPath(cachedFileName)).exists()) {
                                                isFileAvailable = true;
                                            }
                                        }
                                    }
                                    if (isFileAvailable) {
                                        radio.audioCacheService.setItemAvailable(realUrl, true);
                                    } else {
                                        // Reset state to None
                                        radio.audioCacheService.setItemState(realUrl, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return updatedList;
        }

        @Override
        protected final void onPostExecute(Boolean updatedList) {
            // Update list if task was not cancelled and any updates made to list data
            if (!isCancelled() && updatedList) {
                // onPostExecute runs on the main thread, so the adapter can be notified directly
                // here.
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = radio.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
