/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView and sends play, pause,
 * stop, next and previous to a bound AudioService. A control bar (title, elapsed time, seek bar,
 * play and pause buttons) follows that service through local broadcasts. The playlist is built
 * straight from string-array resources, or, when those arrays allow expansion, comes from
 * Radio246084_PlaylistManager, which loads, expands and saves it as a JSON file and answers by
 * broadcast. A bound AudioCacheService tracks downloaded copies, and CacheSyncTask reconciles its
 * per-track state with the playlist on a background thread. Per-track context menus offer track
 * info lookups, ringtone, notification and alarm assignment behind a two-stage permission flow,
 * sharing, and cache downloads. Services are bound and receivers registered in onStart, and both
 * are undone in onStop.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio246084 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Background colour last applied to the control bar by onToolbarSwatchReady; it is only
     * replaced when a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * -1 means not set yet. onCreate fills it once from AppInfo.getAppId, and the share paths pass
     * it to AppInfo.getAppName to build their fallback message.
     */
    int defaultColor = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private boolean retainingState;

    /**
     * Permission flow state: the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * track index waiting for WRITE_SETTINGS and storage permission. Both are -1 when nothing is
     * pending, and they are set and reset together whenever the flow starts, ends, is declined or
     * is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of refreshPlaylistAdapter and the audio service connection first finds both a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * One Toast object reused by showToast, so each new message is set on the same toast and shown
     * through it.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;

    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, so
     * it can be saved in onSaveInstanceState and compared against the no_track string by the
     * service receiver.
     */
    private String statusText;

    /**
     * True on a fresh launch that did not come from the notification. It asks for track 0 to be
     * played once a playlist and a service are both available, unless the service is already busy
     * with this playlist.
     */
    private boolean startPlaybackPending;

    /**
     * Refresh action item, held only while needRefreshAction is set. progressPending records a
     * request to show refresh progress that arrived before the options menu existed, so
     * onCreateOptionsMenu can replay it and onSaveInstanceState can carry it across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * needRefreshAction keeps the refresh item in the menu. playlistExpandable is true when the
     * resource arrays contain tracks the playlist manager can expand, which routes loading through
     * Radio246084_PlaylistManager and makes onStop save the playlist.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. Checking both in onStart avoids binding twice while a connection is still pending,
     * and checking both in onStop still unbinds a bind that never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service instances taken from the binders. audioService is only set to null in onDestroy, so
     * after a disconnect it still holds the last instance.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set right after bindService in onStart rather than on connection, so onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheHandle;

    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Track info dialog state. The strings are filled by showTrackInfo, saved and restored across
     * recreation, and read by onPrepareDialog, where a null or empty string hides its section.
     * pendingItem is the track whose info lookup is in progress.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Lookup started by onPrepareDialog; it is cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNotBadUrl; a live stream with this URL gets no stream-info lookup.
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * Flipped on every BlinkTimer tick so the elapsed-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the main
     * thread's looper; showTrackInfo relies on this to touch dialogs from a lookup callback.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time view's visibility; stopBlinking forces it back to VISIBLE
     * afterwards so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cache reconciliation started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Keys in the activity's own preferences file (getPreferences) written by saveListPosition;
     * PREF_LIST_INDEX is read back by restoreListPosition.
     */
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, kept apart from codes 1 to 3, which are
     * used for runtime permission requests and also select the ringtone kind.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Delay between elapsed-time refreshes while playing: 1000 ms gives one update per second.
     */
    private static final int PROGRESS_UPDATE_RATE = 1000; // milliseconds

    /**
     * Called when an item is clicked
     * @param position The zero-based index of the selected item
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound to a position, are ignored.
        if (position < 0) return;
        playTrack(position);
        buildEventName(); getActivityTitleForAnalytics();
    }

    /**
     * Called when the context menu of an item is built
     * @param menu The context menu
     * @param position The zero-based index of the selected item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id names the action, which
        // onContextItemSelected uses to dispatch: 6 info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share, 11 download and play, 12 add to cache, 13 cancel download, 19
        // remove from cache.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Without an item the header falls back to a generic title and the info entry is left
            // out, but the ringtone, sound and share entries are still offered for the position.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on a device whose TelephonyManager reports no phone
            // type; hasTelephony treats a missing TelephonyManager as having one.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries need a downloadable item and a bound cache service. A cached file
            // offers removal, a queued or running download offers cancelling, and any other state
            // offers both download-and-play and add-to-cache.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the bound service's playlist is the one shown here, compared with isSameAs
     * rather than by reference; false while unbound or before a playlist exists. Most UI updates
     * driven by the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a share line: the title, then artist, album and year in parentheses joined by ", "
     * with empty parts skipped, then a space and the URI if the item has one. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)" followed by a space and the
     * URI. The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet the request is parked in progressPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared in every case so a parked request is not replayed after the work
     * has finished.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A null TelephonyManager counts as having telephony, so only an explicit PHONE_TYPE_NONE
     * disables ringtone support.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False for null and for a URL equal to lastBadUrl; true for anything else.
     */
    private boolean isNotBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Resolves a cache file name to its full path through the cache service and checks that the
     * file exists. False when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Second stage of the ringtone flow, reached once WRITE_SETTINGS is available. It records the
     * request; without storage permission it either explains first, when the system says a
     * rationale should be shown, or asks directly, and the answer comes back in
     * onRequestPermissionsResult under requestCode. With permission already held it starts at once
     * and clears the pending state. Example: group 2 on track 5 with permission held calls
     * startSetRingtone(5, TYPE_NOTIFICATION).
     */
    private void ensureStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission yet
            final String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE :
                                    // The field is used rather than the parameter because this
                                    // runs later, from the dialog; the same value comes back as
                                    // the request code of the permission result.
                                    ActivityCompat.requestPermissions(Radio246084.this, permissions, pendingRequestCode);
                                    break;

                                // Negative button: the flow is abandoned.
                                default :
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            // Pending state stays set on this path, since onRequestPermissionsResult needs the
            // track index once the user answers.
            return;
        }
        switch (requestCode) {
            case 1 :
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2 :
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3 :
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from ensureStoragePermission and map to ringtone, notification and
        // alarm. A denied or empty result (grantResults is empty when the request is interrupted)
        // does nothing, and other codes go to the base class. The pending state is cleared in
        // every case, so the flow ends here.
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called with a lookup result. The running-task state is cleared at once, and all UI work is
     * moved onto the main thread through handler. Null or the empty ShoutcastInfo leaves the
     * stream section blank; otherwise the song title is appended under the track title after a
     * blank line, and online status, listeners, peak, maximum and bitrate become one line each.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is discarded rather than dismissed, so the next
                        // lookup builds a new one.
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        String shoutcast;
                        // Artist, album and year are cleared below in both branches, so
                        // onPrepareDialog hides those sections for lookup results.
                        if (info == null || info == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        } else {
                            String sep = System.getProperty("line.separator");
                            StringBuilder sb = new StringBuilder();
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            sb.append(getString(info.online != 0 ?
                                                R.string.metadata_status_online
                                                : R.string.metadata_status_offline)).append(sep);
                            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
                            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
                            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
                            shoutcast = sb.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                        }
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A new result always opens scrolled to the top; only a recreated dialog
                        // restores a saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        isNotBadUrl(item.uri);
                    }
                });
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument;
     * cancelAction covers the back button and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action,
                                   DialogInterface.OnCancelListener cancelAction) {

        AlertDialog dialog = new AlertDialog.Builder(Radio246084.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, action)
            .setNegativeButton(android.R.string.cancel, action)
            .setOnCancelListener(cancelAction)
            .create();

        dialog.show();

    }

    /**
     * Null or empty messages are ignored; the toast is created on first use and reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and to the shown playlist, then persists it under
     * REPEAT_MODE with commit, which writes synchronously. The message is only shown when
     * non-empty, so the options-menu path passes null and stays silent.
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
                editor.putString("REPEAT_MODE",
                                 mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist, which may be the same
     * object or a different one, then persists it under PLAYLIST_MODE, the key getShuffleMode
     * reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is wanted, and a progress
        // request parked before the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled cases return true without reaching the base class. Shuffle choices, and repeat
     * choices made with no playlist, set handled to false so the base implementation sees them as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            // This screen always answers the go-to-current-track item with the no_current_track
            // message.
            case R.id.goto_current_track :
                Toast.makeText(Radio246084.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh :
                // The scroll position is saved first so it can be restored when the expanded
                // playlist is shown through refreshPlaylistAdapter.
                saveListPosition();
                startPlaylistExpand();
                buildEventName(); getActivityTitleForAnalytics();
                break;

            case R.id.share :
                // Share text preference: the service's now-playing text, unless it is the no_track
                // placeholder, followed by the current item's URI; otherwise the shown playlist's
                // current item through formatNowPlaying; otherwise a listening_to message built
                // from the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerText = audioService.getNowPlayingText();
                    if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playerText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            // Shuffle from the menu is persisted silently; the indicator button path in onClick
            // passes a toast message instead.
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Stop is sent as a service intent using the action name the bound service supplies;
            // nothing happens while unbound.
            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default :
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids are track positions and group ids select the action, as set up in
     * onCreateContextMenu; an item id of -1 goes to the base class. Most branches do nothing when
     * the playlist, the item or the needed service is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing the progress dialog triggers onPrepareDialog, which starts the actual lookup for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone-style assignments first need WRITE_SETTINGS, which is only checked on API
            // 23 and later, and then storage permission; the group number becomes the request code
            // carried through both stages.
            case 1 :
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2 :
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3 :
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Shares the formatNowPlaying text of the chosen row; a missing playlist or item shows
            // an error toast instead.
            case 4 :
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = formatNowPlaying(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download then play: a PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache as its autoplay intent. It carries the track index, player type
            // 3, the playlist id, the manager's action prefix, the title when non-empty, and a
            // nested PendingIntent that asks the manager to load the saved playlist file. Live
            // streams and non-downloadable items are skipped.
            case 11 :
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value; with flag 0
                        // an equal intent under the same request code would return the existing
                        // PendingIntent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio246084_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio246084_PlaylistManager.createLoadIntent(this, "Radio246084_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the request goes straight to it;
                            // otherwise the same request is sent as a DOWNLOAD intent, which also
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent download = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                                             null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selected.uri);
                                download.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", service);
                                startService(download);
                            }
                            buildEventName(); getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback; the unbound fallback sends AUTOPLAY as false.
            case 12 :
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent download = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                                         null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selected.uri);
                            download.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.enqueueDownload(selected.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13 :
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 14 :
            case 15 :
                playTrack(itemId);
                buildEventName(); getActivityTitleForAnalytics();
                break;

            // Pause, and stop below, act only when the service is playing this playlist and the
            // row is its current track. Player type 3 and auto-play off are set on the service
            // before the command is sent.
            case 16 :
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17 :
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Clears the saved progress of the track. For the service's current track it also
            // resets the player; for any other track it needs a bound cache service. The list is
            // redrawn only when one of these paths ran.
            case 18 :
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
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

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is unbound.
            case 19 :
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", selected.uri);
                            startService(delete);
                        } else {
                            cacheService.removeCachedFile(selected.uri);
                        }
                    }
                }
                break;

            default :
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First stage of the ringtone flow on API 23 and later. After the user confirms, the system
     * screen for this app's write-settings access opens, and the answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        default :
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; access is re-checked directly. When granted, the parked request
        // moves on to the storage-permission stage, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a base playlist (folder, automatic source, saved shuffle mode, repeat off, class name
     * as id) and puts it in the manager's static current-playlist slot before sending the EXPAND
     * intent. The intent names the four resource arrays and the JSON file and asks for a save
     * after expanding. The manager's PLAYLIST_EXPANDED or ERROR broadcast is where the refresh
     * progress shown at the end is hidden again.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Radio246084_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246084/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio246084_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246084_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246084_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246084_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246084_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246084_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Connection to AudioService; onServiceConnected also serves any auto-play request that
     * refreshPlaylistAdapter could not serve for lack of a service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service, read through serviceRef.get().
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshed before the playlists are reconciled; updateNowPlayingUi does nothing
                // unless the service already holds this playlist.
                updateNowPlayingUi();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Reconciles playlists: when the service holds a non-empty playlist that is the
                // same as the shown one, the activity adopts the service's instance so both share
                // one object and the adapter shows it; when the service's playlist is missing or
                // empty, the shown one is handed over. A different non-empty playlist in the
                // service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            // Same playlist. Service keeps it and displays it.
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        // Service has empty playlist. Go with what's displayed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Auto-play is allowed when the service is stopped, or paused on some other
                    // playlist. An explicit autoPlayTrack wins over startPlaybackPending, and both
                    // are cleared here so a launch request is tried at most once.
                    boolean mayAutoPlay = audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlaybackPending = false;
                        return;
                    }
                    if (startPlaybackPending) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        startPlaybackPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The shared cache file is selected before this activity's own cache file is
                // requested, and only then does a CacheSyncTask reconcile per-track cache state
                // with the playlist.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.requestLoad("Radio246084_cache.dat");
                // A new task is created on every connection; activity must be set before execute
                // because doInBackground reads it.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio246084.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheHandle = null;
            }
        };

    /**
     * Reads the service position and reschedules itself every PROGRESS_UPDATE_RATE ms for as long
     * as the service reports playing, so the chain ends on the first run after playback stops. A
     * position of -1 shows "0:00". When the seek bar cannot be found the next run is posted
     * through the time view instead.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int currentTime = audioService.getPosition();
                        if (currentTime != -1) {
                            seekBar.setProgress(currentTime);
                            setCurrentTimeText(TimeFormatter.format(currentTime));
                        } else {
                            seekBar.setProgress(currentTime);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable,
                                                PROGRESS_UPDATE_RATE);
                        }
                    } else {
                        int currentTime = audioService.getPosition();
                        if (currentTime != -1) {
                            setCurrentTimeText(TimeFormatter.format(currentTime));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable,
                                                        PROGRESS_UPDATE_RATE);
                        }
                    }
                }
            }
        };

    /**
     * The view is looked up on first use and cached after the first successful find.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation.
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
     * A color of -1 means take the primary colour of the toolbar_theme attribute's theme; if that
     * attribute does not resolve, the previous toolbarColor stays. toolbarTextColor starts as
     * toolbarColor and becomes the theme's secondary colour when the theme resolves. The play,
     * pause and stop icons and the title and time text are then tinted with toolbarColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTextColor = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), toolbarColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // Play hands the shown playlist to the service and starts at its current index, or 0
            // with no playlist; it does not bind, so nothing happens while the service is unbound.
            case R.id.play :
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex()
                    : 0;
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName(); getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause :
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Next and previous go through the service only when it is playing this playlist;
            // otherwise only the local cursor moves and the list is redrawn to show it, without
            // starting playback.
            case R.id.next :
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.prev :
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between sequential and shuffle based on the persisted mode and confirms with
            // a toast.
            case R.id.indicator_shuffle :
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each; with
            // no playlist the current mode counts as OFF, so the first press selects ONE_TRACK.
            case R.id.indicator_repeat :
                Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Moves the playlist cursor, then starts the service's play action for that index if the
     * adapter has an item there and the service is bound. If the connection has not arrived yet,
     * the same intent is used to bind, and onServiceConnected refreshes the UI instead of the call
     * below.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex)
            : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the view reference makes updateNowPlayingUi write the new track's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Returns early unless the bound service is playing this playlist. The title is written only
     * when trackTitleView is null, which playTrack and onStop arrange, so routine calls keep the
     * title set by the broadcast receiver. While playing, one progress tick is scheduled.
     */
    void updateNowPlayingUi() {

        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                setCurrentTimeText(TimeFormatter.format(currentTime));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, PROGRESS_UPDATE_RATE);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is placed in the manager's static current-playlist slot before the SAVE intent
     * naming the JSON file is sent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio246084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246084_playlist.json");
        Radio246084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list differs from the shown one and is not the same playlist as the new one, the
     * method returns without touching the service. Otherwise the current track is located: the
     * service list's index if its item still matches the service's current item, else the new
     * list's position of that item, else of its URI. Example: index -1 and the current URI at
     * position 2 of the new list gives 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is installed.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as click and context-menu listener,
     * and afterwards only swaps its playlist. The scroll position is restored, then any pending
     * auto-play request is served; without a bound service the requests stay pending for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246084));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or
                // when it is paused on a different list. Any other service state leaves playback
                // alone. autoPlayTrack is cleared either way, so a requested track is tried at
                // most once here.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so startPlaybackPending needs no reset.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named preferences file for the repeat and shuffle modes, separate from the activity's own
     * file used by saveListPosition.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The persisted shuffle mode wins; without one it falls back to the shown playlist, then to
     * the service, then to SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Playing only counts when the service plays this playlist; play and pause are then shown as
     * opposites, one visible and the other gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
     * Used when the service stops: the seek bar goes back to 0 and the time to "0:00".
     */
    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246084_activity_title);
        // The control bar is inflated from a ViewStub filled with radio_controls; NO_ID as
        // inflated id keeps the inflated root's own id, and the stub is hidden if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        // These four ids must exist in the inflated layout, because the result of findViewById is
        // used without a null check.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so it is computed once per activity instance.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppId(this);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Restores the values written by onSaveInstanceState under the same keys, including the
        // text of an open track info dialog and whether refresh progress was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so recreation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 starts automatically only on a fresh launch that did not come from the
        // notification.
        startPlaybackPending = (savedInstanceState == null && !fromNotification);

        // If the manager is not already loading, an expandable playlist is requested from it,
        // answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, while a plain one is built directly
        // from the resource arrays and shown at once.
        if (!Radio246084_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246084_track_types, R.array.Radio246084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400 × 1000 ms is one day; 0 is passed instead while a track info dialog is
                // open or its lookup is pending.
                long maxAgeMillis = 86400 * 1000L;
                if (showingTrackInfo || pendingItem != null) {
                    maxAgeMillis = 0;
                }
                Intent expand = new Intent("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.LOAD",
                                           null,
                                           this,
                                           Radio246084_PlaylistManager.class);
                expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246084_playlist.json");
                expand.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(expand);
            } else {
                // Unlike startPlaylistExpand, this expander is given the resource arrays itself,
                // so the playlist is complete when build returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246084/radio_playlist_32";
                expander = expander.withResources(this,
                                    R.array.Radio246084_track_files,
                                    R.array.Radio246084_track_titles,
                                    R.array.Radio246084_track_descriptions,
                                    R.array.Radio246084_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running: the expansion flags are only computed on a fresh start,
            // since otherwise they were restored from the saved state, and refresh progress is
            // shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246084_track_types, R.array.Radio246084_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio246084_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the user change the volume with the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects theme-derived colours until onToolbarSwatchReady supplies others.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id until removeDialog discards the cached dialog,
        // while onPrepareDialog runs before every showing and fills in the content.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // OK and cancel both mark the dialog closed, so onSaveInstanceState
                            // stops carrying it over.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case GETTING_TRACK_INFO_DIALOG :
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and discards the dialog so the next request
                // builds a fresh one; with no task running the cancel only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its string is non-empty and hides all three otherwise. A missing
        // title shows the track_has_no_title string.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout; trackInfoScrollY is 0
                            // for a new result and the saved offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Showing the progress dialog starts the lookup. Live streams use StreamInfoTask
            // unless the URL matches lastBadUrl, in which case empty stream info is shown straight
            // away; assets are read through an AssetFileDescriptor; anything else goes through
            // HttpInfoTask. Each task is kept in infoTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotBadUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio246084$15(this, item));
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback tagListener = new Radio246084$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio246084/radio_playlist_32";
                        // The asset path is folder + "/" + uri, or the bare uri when the folder is
                        // null or empty. Example: folder "Radio246084/radio_playlist_32" and uri
                        // "a.mp3" give "Radio246084/radio_playlist_32/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio246084$17(this, item));
                        }
                        return;
                    }
                }
                HttpInfoTask task = new HttpInfoTask(tagListener);
                infoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }
            // No pending item: no lookup is started and a runnable built from this activity is
            // posted instead.
            if (handler != null) {
                handler.post(new Radio246084$18(this));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor a bind in flight; the START action carries player type
        // 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set immediately so onStop unbinds even if the connection has not arrived
        // yet.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Receivers are registered with the local broadcast manager and created anew on each
        // start, since onStop unregisters and nulls them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start audioService is still null, since bindService delivers its connection
        // later, so this only refreshes on later starts; onServiceConnected covers the first.
        updateNowPlayingUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, current index and player state each time the activity leaves
        // the foreground.
        saveListPosition();
        retainingState = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror the ones read in onCreate. The dialog's scroll offset is read from the live
        // view only while the track info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved here unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio246084_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The background sync is cancelled before the cache service is unbound; its loop checks
        // isCancelled before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding also covers a bind still in flight, so serviceBinding is cleared together with
        // serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping these cached views makes the next updateNowPlayingUi rewrite the title and the
        // progress code look the seek bar up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears any parked refresh-progress request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its result does not arrive for a destroyed activity;
        // the service reference is released before the base class runs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int controlColor) {
        // -1 means no swatch, so the control bar keeps its background; a controlColor of -1 makes
        // applyToolbarTheme use the theme colours.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call through to the base implementation.
    }

    void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is completely visible (for example an empty list), is stored as
            // 0. commit writes synchronously on the calling thread.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control bar, ignoring every one of them while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't do anything if we're not playing this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including null. Playing refreshes the whole bar; Preparing shows the new
                // title and resets progress; Paused blinks the time; Stopped resets progress and
                // clears the title unless it already shows no_track.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing :
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused :
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped :
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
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
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked instead unless the title already reads no_track. Example: service
                // stopped, title "Song", broadcast "Song" gives an empty title.
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a null message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when the type is TYPE_RINGTONE; each failure shows its own toast.
     * On success the item, the playlist folder and the type are sent to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with playback, off
     * the main thread, and returns whether anything changed. activity must be set before execute,
     * and its fields are read directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio246084 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean modified = false;
            // Nothing is done without both a playlist and a cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() stands in for the service's item in
                    // the matches checks below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop stops the
                    // loop at the next track.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only entries the cache reports ready are touched. An available entry
                            // whose file is gone, or with caching disabled, becomes unavailable; a
                            // DOWNLOADED entry that is not available becomes available if its file
                            // exists and caching is on, or goes back to NONE otherwise.
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, still-queued downloadable non-live items
                                // are enqueued again; an entry left PLAYING or STREAMING that is
                                // no longer the service's current item is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is skipped
                            // without changes.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, playState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only availability is reconciled, with the same rules as
                    // above; unchanged entries skip to the next item so modified is only set by a
                    // real change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean modified = result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service receives the new list when it
                // has no playlist or holds the one shown until now, and not when unbound or busy
                // with another playlist.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Loaded playlists always start with repeat off and the persisted shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio246084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: keep the service's place, show the list, save it, hand it to the
                    // service, then refresh the controls and blink the time if the service is
                    // paused on it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the resource
                // arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio246084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a STATUS that is not a PlaylistStatus constant. Only an
                    // expansion error needs handling: it hides the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }
}
