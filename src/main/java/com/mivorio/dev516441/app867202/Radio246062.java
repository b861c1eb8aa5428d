/*
 * Runs a playlist screen for radio streams and audio tracks. It lists the playlist in a
 * RecyclerView, drives playback through a bound AudioService, and tracks downloads through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays or, when those
 * hold expandable tracks, loaded and expanded by Radio246062_PlaylistManager; the manager hands
 * the result back through a static shared playlist and a local broadcast. onStart binds both
 * services and registers three local receivers, and onStop saves, cancels, unbinds and unregisters
 * in turn, so fields that point at services or views may be null between those calls. Buttons, row
 * taps and the context menu become intents started on the services, and track-info lookups run as
 * background tasks that end in a dialog.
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
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as its own button, row-click and context-menu listener. Control taps, the adapter's row
 * taps and row long-press menus all arrive at methods of this one instance and share its playlist
 * and service fields.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Radio246062 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Every Playlist.PlaylistExpander in this class is given this folder.
     */
    private final static String PLAYLIST_KEY = "Radio246062/radio_playlist_18";
    /**
     * Name of the file that holds the saved playlist. The same name goes into the LOAD, SAVE and
     * EXPAND intents and into the load intent built for downloads, so all of them read or write
     * one file.
     */
    private final static String PLAYLIST_FILENAME = "Radio246062_playlist.json";
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills it; preparing the progress dialog is the step that starts a lookup.
     */
    protected final static int DIALOG_TRACK_INFO = 2;
    protected final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. onCreateContextMenu puts the action in the group id and the row
     * position in the item id, and onContextItemSelected switches on the group, so each value must
     * stay unique among these constants.
     */
    private final static int SET_RINGTONE_GROUP_ID = 1;
    private final static int SET_NOTIFICATION_GROUP_ID = 2;
    private final static int SET_ALARM_GROUP_ID = 3;
    private final static int SHARE_TRACK_GROUP_ID = 4;
    private final static int ITEM_INFO_GROUP_ID = 6;
    private final static int EXPORT_GROUP_ID = 11;
    private final static int QUEUE_GROUP_ID = 12;
    private final static int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private final static int PLAY_THIS_GROUP_ID = 14;
    private final static int PLAY_NOW_GROUP_ID = 15;
    private final static int PAUSE_GROUP_ID = 16;
    private final static int RESUME_GROUP_ID = 17;
    private final static int CANCEL_GROUP_ID = 18;
    private final static int DELETE_GROUP_ID = 19;
    /**
     * Each code serves twice: as the request code given to requestPermissions, and as the selector
     * that setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type
     * (1 ringtone, 2 notification, 3 alarm).
     */
    private final static int MY_PERMISSIONS_RINGTONE = 1;
    private final static int MY_PERMISSIONS_NOTIFICATION = 2;
    private final static int MY_PERMISSIONS_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from codes 1 to 3 so
     * onActivityResult can tell that return from the others.
     */
    private final static int MY_PERMISSIONS_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Sent as the PLAYER_TYPE extra on play and start intents. It holds the same value 3 that
     * several methods write straight into audioService.playerType.
     */
    private final static int PLAYER_SHOUTCAST = 3;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the view,
     * onCreate restores it, showTrackInfo resets it to 0 for a new result, and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, not on disconnect,
     * so it can outlive the binding; callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Marks the cache service as bound or being bound. onStart sets it right after bindService so
     * a second onStart does not bind again, and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Delivers broadcasts within this app only; all three receivers register and unregister
     * through it.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * Reconciliation task started on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask infoTask;
    private View trackInfoView;
    /**
     * Text for the info dialog's rows. showTrackInfo fills these fields, onPrepareDialog shows a
     * row only when its text is non-empty, and all six survive recreation through the saved
     * Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Starts at -1, meaning not yet set. onCreate fills it once from AppInfo, and both share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Uri of a stream whose lookup counts as failed. onPrepareDialog skips the stream query for
     * that uri.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold tracks the playlist manager must expand. The playlist
     * then comes from the manager's LOAD and EXPAND broadcasts, onStop saves it back, and
     * onRestart refreshes ads. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 on a fresh launch not opened from a notification.
     * refreshPlaylistView or onServiceConnected clears it, whichever first has both a playlist and
     * the service.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only while the menu keeps it. showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view to show or hide progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed. onCreateOptionsMenu replays it,
     * and it is saved so a rotation during expansion keeps the progress shown.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo schedules the info dialog until OK or cancel closes it.
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Request waiting for a permission answer, -1 when none. The dialogs, onActivityResult and
     * onRequestPermissionsResult read it after the user returns, which is why it lives in a field.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the row position later passed to setRingtone; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private Playlist playlist;
    private PendingTaskHolder pendingTask;
    private SeekBar seekBar;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int themeColor = -536870913;
    /**
     * serviceBinding turns true when bindService is called and serviceBound turns true on connect.
     * onStart does not bind twice while a connection is pending, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareIcon = true;
    /**
     * Four parallel resource arrays, indexed alike: files, titles, descriptions and track types.
     * They go to PlaylistExpander.withResources and, as ids, to the playlist manager.
     */
    private final static int FILES_RES_ID = R.array.Radio246062_track_files;
    private final static int TITLES_RES_ID = R.array.Radio246062_track_titles;
    private final static int DESCRIPTIONS_RES_ID = R.array.Radio246062_track_descriptions;
    private final static int TRACK_TYPES_RES_ID = R.array.Radio246062_track_types;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, -1 when absent or after use. It wins over
     * autoPlayPending, and whichever method consumes it clears both flags.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared preferences file for shuffle and repeat modes. The list scroll row, player state and
     * current track go instead to the activity's own getPreferences file.
     */
    private final static String PREFS_NAME = "com.mivorio.dev516441.app867202" + ".AudioActivity";
    private final static String PREFS_INDEX = "listIndex";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    /**
     * Item whose info lookup is under way. onSaveInstanceState stores it and onCreate restores it,
     * so onPrepareDialog can start the lookup for it again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, null when none. Cancelling the progress dialog and onDestroy both
     * cancel it.
     */
    TrackInfoTask infoTask2;
    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private final static String KEY_GETTING_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    private final static String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";
    private static boolean featureFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" value.
     */
    private static MivorioActivity.ReachabilityChecker themeChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Describes the given track for sharing with the user's contacts.
     * The title comes first; album, artist and year are appended inside parentheses
     * when present. For web-linked tracks the track URI is appended after the title.
     * If there is no title, the URI is used instead.
     *
     * @param item An AudioItem.
     * @return The "listening to" text for the track.
     */
    private String describeTrack(AudioItem item) {
        // A null item leaves the text empty, so the result is the listening_to string formatted
        // with an empty title.
        String title = "";
        if (item != null) {
            title = item.title;
            // Without a title, the uri alone is used and album, artist and year are skipped; with
            // neither, the text stays empty.
            if (title == null || title.length() <= 0) {
                title = "";
                String text = item.uri;
                if (text != null && text.length() > 0)
                    title = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only present parts are joined, with ", " between them. Title "Song" with artist
                // "Band" and year "1999" but no album becomes "Song (Band, 1999)"; year alone
                // gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                // The uri follows after one space, so "Song (Band)" with uri "u" gives "Song
                // (Band) u".
                if (item.hasUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request before asking, because the answer arrives later in a dialog callback,
     * onRequestPermissionsResult or onActivityResult. With storage permission already granted the
     * ringtone is set at once. When a rationale is due, an explanation dialog comes first;
     * otherwise the system prompt is shown directly.
     */
    private void setRingtoneWithPermission(int permissionCode, int position) {
        permissionRequestCode = permissionCode;
        pendingRingtoneType = position;
        int ret = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ret == PackageManager.PERMISSION_GRANTED) {
            switch (permissionCode) {
                case MY_PERMISSIONS_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished, so nothing stays pending for a later permission callback.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Passes the stored request code, which
                                    // onRequestPermissionsResult switches on when the answer
                                    // comes.
                                    ActivityCompat.requestPermissions(Radio246062.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button drops the pending request, as a
                                    // cancelled dialog does.
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
        } else {
            // No rationale is due, so the prompt is shown straight away; the answer reaches
            // onRequestPermissionsResult under this code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
        }
    }

    /**
     * Shows the track info dialog for item; a null or ShoutcastInfo.empty() result shows only the
     * title and description. Clearing infoTask2 and pendingItem ends the lookup. A later cancel of
     * the progress dialog then does nothing, and onSaveInstanceState no longer saves the item.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo trackResult) {
        infoTask2 = null;
        pendingItem = null;
        if (handler != null) {
            // Posted through handler so the dialog and field work run on the main thread, whatever
            // thread the lookup callback calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before showing the result. removeDialog also
                    // drops the managed dialog, so the next lookup builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle;
                    String shoutcastInfo = "";
                    // Identity comparison: only the shared empty() instance counts as "no result".
                    if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
                        String newLineString = System.getProperty("line.separator");
                        // The song title follows a blank line: item "Radio A" and song "Tune" give
                        // "Radio A", two line separators, then "Tune". An empty song title keeps
                        // just the item title.
                        if (trackResult.getSongTitle().length() > 0)
                            trackTitle = item.title + newLineString + newLineString + trackResult.getSongTitle();
                        else
                            trackTitle = item.title;
                        // Any non-zero online value counts as online. The following lines add
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = (trackResult.online != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastInfo += newLineString + getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners);
                        shoutcastInfo += newLineString + getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
                        shoutcastInfo += newLineString + getString(R.string.metadata_max_listeners, trackResult.maxListeners);
                        shoutcastInfo += newLineString + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked here, so rows left from an earlier lookup
                    // are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or
     * outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist; every other case shows play. Buttons are looked up once and cached.
     */
    private void updateControls(boolean playing) {
        boolean isThis = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null uri, so a live stream without a uri is treated like the last failed one and
     * shown without stream data.
     */
    private boolean isDifferentFromLastBad(String baseUrl) {
        return baseUrl != null && !baseUrl.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the name is null or empty. Otherwise it
     * asks the file system whether the cached path exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Used when the app may not write system settings. It stores the request, then offers the
     * system settings screen for this package. That screen's return arrives in onActivityResult
     * under MY_PERMISSIONS_WRITE_SETTINGS_REQUEST, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int typeCode) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = typeCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri scopes the settings screen to this app.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev516441.app867202"));
                                startActivityForResult(intent, MY_PERMISSIONS_WRITE_SETTINGS_REQUEST);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Gives the service newPlaylist while keeping the track it has current. When the service has
     * no playlist, the new one is set as it is. When the service holds a different playlist, the
     * early return leaves the service untouched. Both callers assign playlist to newPlaylist
     * first, so the equality check compares the service's list with the new one.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                Playlist.prepare();
                if (!localPlaylist.isEqualTo(playlist)) {
                    // Only another version of the same playlist keeps the current track.
                    if (!localPlaylist.isSameAs(newPlaylist))
                        return;
                    // Starts from the service's own index. When that is -1 or no longer holds the
                    // service's current item, the current item is looked up in newPlaylist, first
                    // as an item and then by uri, giving -1 when there is none. Example: if index
                    // 4 no longer holds current item X and X sits at 7 in newPlaylist, the index
                    // becomes 7.
                    int currentLocalIndex = localPlaylist.getCurrentIndex();
                    if (currentLocalIndex == -1 || !AudioItem.areSame(localPlaylist.getItem(currentLocalIndex),
                            audioService.getCurrentItem())) {
                        AudioItem remoteCurrentItem = audioService.getCurrentItem();
                        if (remoteCurrentItem != null) {
                            currentLocalIndex = newPlaylist.indexOf(remoteCurrentItem);
                            if (currentLocalIndex == -1)
                                currentLocalIndex = newPlaylist.indexOfUri(remoteCurrentItem.uri);
                        } else {
                            currentLocalIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentLocalIndex))
                        newPlaylist.setCurrentIndex(currentLocalIndex);
                }
                // The new list takes over the service's playback state so the rows can show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or held the same one; the player type is
            // fixed at 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio246062.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be the same object.
     * It then commits the enum name under PLAYLIST_MODE, which getPlaylistMode prefers over both
     * on later reads. commit writes synchronously, before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode pord, String displayText) {
        if (playlist != null)
            playlist.shuffleMode = pord;
        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();
        if (pl != null)
            pl.shuffleMode = pord;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, pord.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * Same steps as setShuffleMode, except that the service gets the mode through setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repmode, String displayText) {
        if (audioService != null)
            audioService.setRepeatMode(repmode);
        if (playlist != null)
            playlist.repeatMode = repmode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repmode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * A value of -1 means the text colour comes from the toolbar theme's primary colour; when the
     * theme attribute is missing, the previous this.textColor stays. themeColor then takes the
     * theme's secondary colour, or the text colour when there is no theme. The parameter shadows
     * the field, hence this.textColor.
     */
    private void updateColors(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        themeColor = this.textColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attr), this.textColor);
        }

        // Tints the play, pause and stop icons and colours the title and time texts. Views missing
        // from the layout are skipped.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView text = (android.widget.TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (android.widget.TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for ringtones a telephony radio. Each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and its result comes
     * back as a local broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(position))
                    item = list.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", list.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the shown text so it survives recreation and so the receivers can compare
     * it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks position as current, takes the row from the adapter, and does nothing without an item
     * or a service. Otherwise it gives the service this playlist and starts the play action with
     * the index. Starting the service keeps it running beyond the binding. recyclerView must
     * already exist from onCreate.
     */
    private void playTrack(int position) {
        Playlist pl = playlist;
        if (pl != null)
            pl.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            //noinspection ConstantConditions
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached view makes updatePlaybackUi set the title again from the
            // service, since it writes the title only while this field is null.
            trackTitleView = null;
            // When not bound yet, it binds and onServiceConnected refreshes the UI; when already
            // bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // ServiceConnection implementation for the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls and blinks the time if this playlist is
        // paused. It then reconciles the two playlists and consumes any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                blinkTimer.start();
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist: the activity adopts the service's instance, so the adapter
                    // and the service share one current index and state. A different playlist is
                    // left in the service as it is.
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                // This consumes a pending auto-play that refreshPlaylistView has not already
                // consumed. Like refreshPlaylistView, it plays only when the service is stopped,
                // or paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayPending. Both flags clear whether or not
                // playback starts, so a later call does not fire the request again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the service, points it at its files, and starts a fresh CacheSyncTask on every
        // connection. The task's activity field must be set before execute, since doInBackground
        // reads it at once.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246062_cache.dat");
            infoTask = new CacheSyncTask();
            infoTask.activity = Radio246062.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException. Callers here pass only the three types, so this code never reaches
     * the default case.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Lowercases "Radio", so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource tracks again. A base playlist carrying the
     * folder, id and modes goes into the manager's static shared slot before startService, and the
     * resource ids and file name ride in the intent. The manager reports back with
     * PLAYLIST_EXPANDED or ERROR, and both handlers collapse the progress shown at the end.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio246062_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the resource-built playlist in onCreate, so lists from both routes carry one
        // id.
        builder.id = getClass().getName();
        Radio246062_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding; the EXPANDED handler below, unlike the
        // LOADED one, calls no savePlaylist.
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * row. When both playlist and service exist, it consumes a pending auto-play. Play starts only
     * if the service is stopped, or paused on another playlist. Example: launched with
     * AutoPlayTrack 2 and the service stopped, row 2 plays; with the service playing, nothing
     * starts but both flags still clear.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246062));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file shared by the whole app, unlike getPreferences used for the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode porder = null;
        String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
        if (savedMode != null)
            porder = Playlist.ShuffleMode.valueOf(savedMode);
        if (porder == null) {
            if (playlist != null) {
                porder = playlist.shuffleMode;
            } else if (audioService != null) {
                porder = audioService.getShuffleMode();
            } else {
                porder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return porder;
    }

    /**
     * Reads the row saved by saveListState from the activity's private preferences, 0 when none,
     * and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible. The playlist's player state and current index are saved with it. Without a
     * layout manager nothing is saved.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            retval = android.provider.Settings.System.canWrite(this);
        return retval;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, startProgress defers the progress until
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu rebuild shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgress = false;
    }

    /**
     * Acts only when the service holds this playlist. With a track, it shows the position as time
     * (0:00 when the service returns -1) and, while playing, schedules progressUpdater one second
     * later. It then sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int msec = audioService.getPosition();
                String timeString = msec != -1 ?
                        TimeFormatter.format(msec) : "0:00";
                setTimeText(timeString);
                // setTimeText above has already looked up timeCurrentView, so this check passes
                // whenever the layout has the view.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time from the service position, showing 0:00 for -1. It reschedules
     * itself one second later only while the service is playing; a pause ends the chain, and the
     * next updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The timer is started while
     * paused and stopped in onStop and in the preparing, playing and stopped states, which also
     * make the view visible again.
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

    /**
     * Puts the current playlist into the manager's static shared slot, then starts its SAVE action
     * for PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.action.SAVE",
                null, this, Radio246062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio246062_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu with the position as every item's id and the action as its group. Only
     * a valid position gets a menu. Cache entries depend on state: a cached file offers removal, a
     * queued or downloading item offers cancel, and any other state offers download and
     * add-to-cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a telephony radio.
            if (showRingtoneAction && hasPhoneService())
                menu.add(SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationAction)
                menu.add(SET_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(SET_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareAction)
                menu.add(SHARE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            // Cache actions appear only for downloadable items while the cache service is
            // connected.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasCachedFile(item.uri))
                    menu.add(DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_remove_from_cache);
                else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(CANCEL_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(EXPORT_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    menu.add(QUEUE_GROUP_ID, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * Returns the analytics title for this activity.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overrides MivorioActivity method and returns false.
     *
     * @return False for this app.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overrides MivorioActivity method and returns false.
     *
     * @return Always returns false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" value.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Overrides MivorioActivity method and returns true.
     *
     * @return Always returns true.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen for the write-settings permission.
        if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS_REQUEST) {
            // Back from the system screen. If writing is now allowed and a request is stored, it
            // continues through setRingtoneWithPermission, which may still ask for storage
            // permission; if not, the request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play gives the service this playlist and starts play at the playlist's current index
        // with the radio player type, while pause and stop just forward to the service. Prev and
        // next go to the service only when it holds this playlist; otherwise they move the local
        // selection and redraw.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    //noinspection ConstantConditions
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIdx = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIdx);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", PLAYER_SHOUTCAST);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    //noinspection ConstantConditions
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    //noinspection ConstantConditions
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    //noinspection ConstantConditions
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    Playlist pl = playlist;
                    if (pl != null) {
                        pl.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    //noinspection ConstantConditions
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    Playlist pl = playlist;
                    if (pl != null) {
                        pl.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so the saved preference decides the current
                // state: SEQUENTIAL turns shuffle on and anything else turns it off.
                Playlist.ShuffleMode porder = getPlaylistMode();
                if (porder == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF.
                switch (repMode) {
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
     * The item id is the list position set in onCreateContextMenu; NO_POSITION goes to the
     * superclass. Every listed group returns true, even when its show flag is off and nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case SHARE_TRACK_GROUP_ID:
                // Shares the row's description. When describeTrack gives empty text, the app name
                // fills listening_to instead. A missing item or playlist shows a toast and starts
                // nothing.
                if (showShareAction) {
                    String trackTitle = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            trackTitle = describeTrack(listItem);
                            if (trackTitle.length() == 0) {
                                String app = AppInfo.getAppName(this, accentColor);
                                trackTitle = getString(R.string.listening_to, app);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case SET_RINGTONE_GROUP_ID:
                if (showRingtoneAction) {
                    // The write-settings permission comes first; setRingtoneWithPermission then
                    // checks storage permission. The notification and alarm cases below follow the
                    // same two steps.
                    if (canWriteSettings())
                        setRingtoneWithPermission(MY_PERMISSIONS_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(MY_PERMISSIONS_RINGTONE, position);
                }
                break;
            case SET_NOTIFICATION_GROUP_ID:
                if (showNotificationAction) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(MY_PERMISSIONS_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(MY_PERMISSIONS_NOTIFICATION, position);
                }
                break;
            case SET_ALARM_GROUP_ID:
                if (showAlarmAction) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(MY_PERMISSIONS_ALARM, position);
                    else
                        requestWriteSettingsPermission(MY_PERMISSIONS_ALARM, position);
                }
                break;
            case ITEM_INFO_GROUP_ID:
                Playlist list = playlist;
                if (list != null) {
                    AudioItem itemInfo = list.getItem(position);
                    if (itemInfo != null) {
                        // pendingItem is read by onPrepareDialog, which runs when showDialog opens
                        // the progress dialog and starts the lookup.
                        pendingItem = itemInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case PLAY_THIS_GROUP_ID:
            case PLAY_NOW_GROUP_ID:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case EXPORT_GROUP_ID: {
                Playlist itemList = playlist;
                if (itemList != null) {
                    AudioItem exportItem = itemList.getItem(position);
                    // Download with auto-play, only for downloadable, non-live items. The pending
                    // play intent names the track index, player type, playlist id and manager
                    // prefix, and carries a pending load intent for the playlist file; it is
                    // handed to the download as its auto-play intent.
                    if (exportItem != null && exportItem.isDownloadable() && !exportItem.type.isLiveStream()) {
                        // Two separate ids from RequestCodes keep the autoplay and load
                        // PendingIntents apart. Android treats PendingIntents with the same
                        // request code and equal intents as one, so sharing an id would merge
                        // them.
                        int exportCode = RequestCodes.next();
                        Playlist exportList = playlist;
                        String exportTitle = exportItem.title;
                        Intent exportIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                        exportIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
                        exportIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", PLAYER_SHOUTCAST);
                        if (exportList != null) {
                            exportIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", exportList.id);
                        }
                        exportIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio246062_PlaylistManager.getActionPrefix());
                        if (exportTitle != null && !exportTitle.isEmpty()) {
                            exportIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", exportTitle);
                        }
                        Intent loadIntent = Radio246062_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0);
                        exportIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, exportCode,
                                exportIntent, 0);
                        if (autoPlayIntent != null) {
                            // A connected cache service takes the download directly. Otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY true, which
                            // also starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(exportItem.uri, false, true, autoPlayIntent);
                            } else {
                                String localId = exportItem.uri;
                                Context cacheContext = getApplicationContext();
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                        cacheContext, AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", localId);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case QUEUE_GROUP_ID:
                Playlist itemList = playlist;
                if (itemList != null) {
                    AudioItem queueItem = itemList.getItem(position);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        // Queues the item without auto-play, directly or through a DOWNLOAD intent
                        // with AUTOPLAY false when the cache service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(queueItem.uri);
                        } else {
                            String localId = queueItem.uri;
                            Context cacheContext = getApplicationContext();
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                    cacheContext, AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", localId);
                            cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP_ID:
                // Needs a connected cache service; unlike the other cache actions, there is no
                // intent route here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                        audioCacheService.cancelDownload(cancelItem.uri);
                }
                break;
            case DELETE_GROUP_ID:
                Playlist itemList1 = playlist;
                if (itemList1 != null) {
                    AudioItem deleteItem = itemList1.getItem(position);
                    if (deleteItem != null) {
                        // Removes the cached file directly, or through a DELETE intent when the
                        // cache service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(deleteItem.uri);
                        } else {
                            String localId = deleteItem.uri;
                            Context cacheContext = getApplicationContext();
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                    cacheContext, AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", localId);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case PAUSE_GROUP_ID:
                if (audioService != null) {
                    Playlist itemList2 = playlist;
                    if (itemList2 != null) {
                        // Pauses only when the row is the current item of this same playlist in
                        // the service.
                        boolean pause = itemList2.isSameAs(audioService.getPlaylist()) && itemList2.isCurrentIndex(position);
                        if (pause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            //noinspection ConstantConditions
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case RESUME_GROUP_ID:
                if (audioService != null) {
                    Playlist itemList2 = playlist;
                    if (itemList2 != null) {
                        boolean resume = itemList2.isSameAs(audioService.getPlaylist()) && itemList2.isCurrentIndex(position);
                        if (resume) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            //noinspection ConstantConditions
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case CANCEL_GROUP_ID:
                if (audioService != null) {
                    Playlist stopList = playlist;
                    if (stopList != null) {
                        boolean changed = false;
                        // If the row is current in the service, the player is reset and its saved
                        // progress set to 0. Otherwise only the progress is reset, which needs the
                        // cache service. The list redraws only when something changed.
                        boolean cancel = stopList.isSameAs(audioService.getPlaylist()) && stopList.isCurrentIndex(position);
                        if (cancel) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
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
     * Order matters here. The controls stub is inflated before buttons are looked up, and the
     * recycler and layout manager exist before refreshPlaylistView can run. Saved state is read
     * before the playlist source is chosen, because the restored dialog and lookup flags set the
     * load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246062_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutResId = R.layout.radio_controls;
            stub.setLayoutResource(layoutResId);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            boolean isInflated = stub.inflate() != null;
            if (!isInflated)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            //noinspection ConstantConditions
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            //noinspection ConstantConditions
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            //noinspection ConstantConditions
            stopButton.setOnClickListener(this);
        }
        // These four views must exist in the layout, since a null from findViewById here would
        // throw.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
            findViewById(id).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        boolean scrollDown = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A saved pendingItem means a lookup was under way; scrollDown then keeps the playlist
            // load from using the one-day age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_INFO);
            if (pendingItem != null) {
                scrollDown = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restores the shown status line through setTrackTitle, which also caches the title
            // view.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch extra counts only on fresh creation, so a rotation does not start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is set up only on fresh creation, and not when the activity
        // was opened from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, there are two routes. Expandable resources
        // start a LOAD of PLAYLIST_FILENAME, and the list arrives later by broadcast. Otherwise
        // the playlist is built at once from the resource arrays and shown.
        if (!Radio246062_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 by default and 1000 * 60 * 60 * 24 = 86,400,000 ms, one day,
                // when no info dialog or lookup is being restored.
                long maxAge = 0;
                if (!showingTrackInfo && !scrollDown)
                    maxAge = 1000 * 60 * 60 * 24;
                Intent intent1 = new Intent("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.action.LOAD", null,
                        this, Radio246062_PlaylistManager.class);
                intent1.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent1.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent1);
            } else {
                // Built with the same folder, id and modes as openPlaylistManager's base list,
                // taking its tracks from the four arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, FILES_RES_ID, TITLES_RES_ID,
                        DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, and its broadcast will deliver the list. The flags
            // are recomputed only on fresh creation, since they otherwise came from the Bundle.
            // The progress returns if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, TRACK_TYPES_RES_ID, FILES_RES_ID);
                needRefresh = playlistExpandable;
            }
            if (Radio246062_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();
        // A value of -1 derives the control colours from the toolbar theme until
        // onToolbarSwatchReady supplies its own.
        updateColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                //noinspection ConstantConditions
                trackInfoView = inflater.inflate(com.mivorio.dev516441.app867202.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Either way of closing ends the showing state, so onPrepareDialog
                                // and a later save no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops a running lookup and drops its state; after showTrackInfo
                        // has cleared infoTask2, it does nothing.
                        if (infoTask2 != null) {
                            infoTask2.cancel(true);
                            infoTask2 = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon; when the share icon is off,
        // the item is removed.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed, and a progress request
        // made before the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Overrides MivorioActivity method to perform the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the references to the pending item and the service.
        if (infoTask2 != null) {
            infoTask2.cancel(true);
            infoTask2 = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row first, then restarts expansion with progress shown.
            case R.id.refresh:
                saveListState();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle and repeat items change the mode without a toast. The shuffle items
            // leave handled false, so the superclass also receives them and its result is
            // returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.share:
                String shareString = "";
                // With a track in the service, the text is its now-playing line, unless that is
                // the no_track placeholder, followed by the current item's uri. This holds even
                // when the service plays another playlist. Otherwise the activity's current row is
                // described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareString = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        String text = audioItem.uri;
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += text;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem shareItem = playlist.getCurrentItem();
                        shareString = describeTrack(shareItem);
                    }
                }
                // An empty result falls back to listening_to with the app name.
                if (shareString.length() == 0) {
                    String app = AppInfo.getAppName(this, accentColor);
                    shareString = getString(R.string.listening_to, app);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    //noinspection ConstantConditions
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, including both shuffle items, go to the superclass.
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, player state and current index each time the activity leaves the
        // foreground.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info view from the trackInfo fields. Each row, with its heading and
                // divider line, shows only for non-empty text, and an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    //noinspection ConstantConditions
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    //noinspection ConstantConditions
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    //noinspection ConstantConditions
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    //noinspection ConstantConditions
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    //noinspection ConstantConditions
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs on a later pass of the message
                            // queue, after the new text is laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the lookup by item kind. Live streams are queried unless the uri equals
                // lastBadHtml. Assets are opened from the playlist folder. Anything else goes to
                // HttpInfoTask.
                final AudioItem item = pendingItem;
                // Without a pending item no task starts, and a callback built from this activity
                // is posted instead.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            // The task's result goes to a callback holding this activity and the
                            // item; infoTask2 lets the progress dialog cancel it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio246062$15(this, item));
                            infoTask2 = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // This stream already failed last time; show the item without stream metadata.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // One callback serves both the asset lookup and the HTTP lookup.
                        TrackInfoTask.Callback callbacks = new Radio246062$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            infoTask2 = assetInfoTask;
                            try {
                                String assetFilename = item.uri;
                                // A non-empty folder is prefixed: folder "audio" and uri "a.mp3"
                                // open "audio/a.mp3". A null playlist falls back to PLAYLIST_KEY.
                                String assetFolder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetFilename = assetFolder + "/" + assetFilename;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetFilename);
                                assetInfoTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                // Can't find file, so can't get track info.
                                e.printStackTrace();
                                // A missing asset ends the lookup at once. State is cleared and
                                // the info dialog shows the item without the file's details.
                                infoTask2 = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio246062$17(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask httpInfoTask = new HttpInfoTask(callbacks);
                            infoTask2 = httpInfoTask;
                            httpInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio246062$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_RINGTONE: {
                // Needs a non-empty result whose first entry is a grant; anything else leaves the
                // ringtone unset. The same test guards the notification and alarm cases.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields clear after every answer, granted or not, including codes passed to
        // the superclass.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that an instance is being retained across a configuration change before
        // delegating.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only during a lookup; when it is absent on restore, there is no
        // lookup to resume.
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_INFO, pendingItem);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgress);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference at every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bind until onStop; onServiceConnected then sets
            // serviceBound.
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", PLAYER_SHOUTCAST);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set at once, without waiting for the connection, so repeated onStart calls
        // bind only once.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start and stop pair registers it once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app867202" + ".broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app867202" + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app867202" + ".broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app867202" + ".broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app867202" + ".broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once when the service is already connected; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio246062_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even when only a bind is pending, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null)
            blinkTimer.stop();
        // Drops the cached views so the next updatePlaybackUi looks them up and rewrites the
        // title, then collapses any progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Colours the controls bar with the toolbar colour unless it is -1, then passes the text
     * colour to updateColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // Tint the music controls to match the toolbar.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null)
                music_controls.setBackgroundColor(this.toolbarColor);
        }
        updateColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to the audio service's local broadcasts only while the service holds this activity's
     * playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String data = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                switch (AudioService.PlaybackState.valueOf(data)) {
                    // Preparing shows the new title, the pause button, a steady time view and a
                    // zeroed seek bar.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            //noinspection ConstantConditions
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped resets the seek bar and time and clears the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }
                // Every state change redraws the list, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // A missing position defaults to 0, and the time is set even when the layout
                    // has no seek bar.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and the title is not already no_track, as the Stopped case does.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message changes nothing.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs a loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThis = false;
            if ("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // activity's previous one. A service without a playlist counts as playing this
                // one, and no service counts as not playing it.
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null)
                        isPlayingThis = true;
                    else
                        isPlayingThis = pl.isSameAs(playlist);
                }
                Playlist.RepeatMode repmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode porder = getPlaylistMode();
                // The list arrives through the manager's static shared slot, not the intent; a
                // null slot leaves everything as it is.
                Playlist loadedPlaylist = Radio246062_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF on every load, while shuffle comes from
                    // getPlaylistMode.
                    playlist.repeatMode = repmode;
                    playlist.shuffleMode = porder;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is written straight back through savePlaylist.
                    savePlaylist();
                    // audioService is non-null here, because isPlayingThis can be true only when
                    // it was.
                    if (isPlayingThis) {
                        //noinspection ConstantConditions
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        blinkTimer.start();
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so expansion from the resources starts.
                openPlaylistManager();
            } else if ("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null)
                        isPlayingThis = true;
                    else
                        isPlayingThis = pl.isSameAs(playlist);
                }
                Playlist.RepeatMode repmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode porder = getPlaylistMode();
                Playlist loadedPlaylist = Radio246062_PlaylistManager.getSharedPlaylist();
                // Same install steps as for a loaded list, but with no savePlaylist and no
                // playback UI refresh. The progress collapses whether or not a list arrived.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repmode;
                    playlist.shuffleMode = porder;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (isPlayingThis) {
                        //noinspection ConstantConditions
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev516441.app867202.Radio246062.PlaylistManager.broadcast.ERROR".equals(action)) {
                String data = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (data != null) {
                    // The status extra is parsed with valueOf, and only ERROR_EXPANDING collapses
                    // the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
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
     * A raw AsyncTask: doInBackground returns a Boolean as an Object, and onPostExecute casts it
     * back. It reads the activity's playlist and both services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground dereferences it without a check.
         */
        Radio246062 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isCacheEnabled is false, every available entry is marked unavailable
                // and every downloaded entry is reset to NONE.
                boolean checkWiFi = CachePreferences.isCacheEnabled();
                boolean cancelQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist localPlaylist = activity.audioService.getPlaylist();
                    // currentItem is the service's item only when it plays this playlist;
                    // otherwise AudioItem.empty() is matched against every row.
                    boolean isPlayingThis = activity.playlist.isSameAs(localPlaylist);
                    AudioItem currentItem = isPlayingThis ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String itemUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);
                        // Only entries the cache service reports as ready are reconciled.
                        if (activity.audioCacheService.isItemReady(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.available) {
                                if (!(checkWiFi && activity.cachedFileExists(cacheItem.fileName))) {
                                    changed = true;
                                    activity.audioCacheService.setItemAvailable(itemUri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemAvailable(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are queued again only when auto-download is on and the
                            // item is a downloadable, non-live file.
                            if (cancelQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current item in this playlist becomes STOPPED.
                                if (!isPlayingThis || !isCurrentItem) {
                                    changed = true;
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }
                        // The current row takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other state, continue skips
                        // setting changed.
                        if (isPlayingThis && isCurrentItem) {
                            if (activity.audioService.isPlaying())
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                            else if (activity.audioService.isPaused())
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only availability is reconciled, and play states are left
                    // alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String itemUri = audioItem.uri;
                        if (activity.audioCacheService.isItemReady(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.available) {
                                if (checkWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                changed = true;
                                activity.audioCacheService.setItemAvailable(itemUri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                changed = true;
                                if (checkWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemAvailable(itemUri, true);
                                else
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }
                        }
                    }
                }
            }
            // True when any entry was written; onPostExecute then redraws the list.
            return changed;
        }

        @Override
        protected void onPostExecute(Object changed) {
            // A cancelled task skips the redraw.
            if (isCancelled())
                return;
            if ((Boolean) changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
