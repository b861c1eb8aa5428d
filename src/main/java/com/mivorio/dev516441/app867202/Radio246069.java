/*
 * Drives a radio playlist screen. It loads or builds a track list through the playlist manager
 * service, shows it in a RecyclerView, and controls playback and per-track caching through two
 * bound services, the audio service and the audio cache service. onStart binds both services and
 * registers three local broadcast receivers. The service connections and receivers then write back
 * into the shared fields playlist, audioService and audioCacheService, and most UI updates first
 * check that the service is playing this same playlist. An autoplay request from the launching
 * intent is used once, by whichever of setupAdapter or the player connection first has both a
 * playlist and the service. onStop saves the playlist and undoes every binding and registration
 * made in onStart.
 */
package com.mivorio.dev516441.app867202;

import android.app.Activity;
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

public class Radio246069 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * One static reachability checker is shared by every instance of the screen; isParentReachable
     * asks it about the "material" target to decide parent navigation.
     */
    private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();

    /**
     * -1 means the value has not been fetched yet; onCreate fills it from AppInfo.getAppId, and
     * the share paths pass it to AppInfo.getAppName to build the fallback text.
     */
    int appColor = -1;
    /**
     * The request code (1, 2 or 3) of a ringtone, notification or alarm request that is waiting on
     * a permission step, or -1 when none is pending. It is always set and cleared together with
     * pendingRingtoneType.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the track waiting for a permission
     * step, or -1. It is passed as the item index to setRingtone once permission is granted.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Starting tint for the player buttons and texts. applyThemeColor keeps this value when no
     * toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Header color from the toolbar swatch, painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Set true only once the player service connection reports that it is connected.
     */
    private boolean serviceBound = false;
    /**
     * Set true as soon as bindService is called, before any connection arrives. onStop unbinds
     * when either this or serviceBound is set, so a bind that has not connected yet is still
     * undone.
     */
    private boolean serviceBinding = false;

    // if true, track can be set as ringtone
    private boolean ringtoneAllowed = true;
    // if true, track can be set as notification
    private boolean notificationAllowed = true;
    // if true, track can be set as alarm
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    // if false, don't show the share menu item
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the paused-time blink. The blinker runnable shows or hides the time view
     * from this value and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. The track info lookups use it to return to the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    private static boolean enabled = true;

    /**
     * Builds the share text for one track. A title is followed by the non-empty artist, album and
     * year in parentheses, joined by ", ", and then by the URI when the item has one. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)" plus " " and the
     * URI. An item without a title falls back to its URI alone.
     */
    private String describeItem(AudioItem item) {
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

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // The URI is separated by one space. The length check keeps a leading space off if
                // the text were empty.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Only a non-empty URI is used here. A null item, or an item with neither title
                // nor URI, leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format, even when the text is empty, so
        // callers get the formatted resource string in every case.
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to their user-facing labels. Any other code throws
     * IllegalArgumentException. setRingtone only passes these three, derived from request codes 1,
     * 2 and 3.
     */
    private String ringtoneTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED. setRingtone refuses to hand a track
     * to the ringtone service otherwise.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the player's state. It returns whether any record changed, so that onPostExecute
     * can redraw the list. The activity field must be set before execute; the cache connection
     * does this, and onStop cancels the task.
     */
    final class CacheTask extends AsyncTask {
        Radio246069 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;

            // Both the playlist and a connected cache service are required. Without them the task
            // reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The preferences are read once per run, so a change made during the pass takes
                // effect on the next run.
                boolean keepAvailableItems = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With the player bound, the pass also marks the playing track and stops stale
                // playing states. Without it, only availability is reconciled in the else branch.
                if (activity.audioService != null) {
                    // matches says whether the service is playing this activity's playlist. When
                    // it is false, nowPlaying is the empty item, and the later checks require
                    // matches anyway.
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each step so that a cancel from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);

                            // Only tracks the cache service already has a record for are
                            // reconciled. The now-playing marking further down runs for every
                            // track.
                            if (activity.audioCacheService.isItemReady(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemUri);

                                // An available record stays available only while caching is
                                // enabled and its file still exists. Otherwise it is demoted, for
                                // example after the cached file was deleted or caching was turned
                                // off.
                                if (ci.available) {
                                    if (!(keepAvailableItems && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemAvailable(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepAvailableItems && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // With auto download on, queued tracks are handed to the download
                                // queue. Only downloadable tracks that are not live streams
                                // qualify.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matches || !isNowPlaying)) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track of the matching playlist takes its state straight
                            // from the player: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped player leaves the record as reconciled above.
                            if (matches && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is bound, so only the availability rules from the other branch
                    // run. The continue statements skip the change flag when a record needs no
                    // update.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.isItemReady(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemUri);

                                // Same rule as above: keep an available record only when caching
                                // is on and its file exists, otherwise demote it.
                                if (ci.available) {
                                    if (keepAvailableItems && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemAvailable(itemUri, false);
                                } else {
                                    // Records that are neither available nor DOWNLOADED need no
                                    // work.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepAvailableItems && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemAvailable(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is autoboxed, so onPostExecute always receives a non-null Boolean.
            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean itemsChanged = (Boolean) param;

            // A cancelled task, or a run where nothing changed, leaves the list untouched.
            // Otherwise the whole adapter is redrawn, because the pass does not track which rows
            // changed.
            if (!isCancelled() && itemsChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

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
     * Asks the user to grant system settings write access before a ringtone request. It stores the
     * request code in pendingRequestCode and the list position in pendingRingtoneType, so
     * onActivityResult can resume with requestRingtonePermission when the settings screen returns.
     */
    private void requestWriteSettings(final int mode, final int itemIndex) {
        pendingRequestCode = mode;
        pendingRingtoneType = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display system settings writing request activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write settings page of this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));

                                // Request code 50 is the value onActivityResult checks to resume
                                // the pending ringtone request.
                                startActivityForResult(intent, 50);
                                break;

                            // Cancel, or any button other than OK, drops the pending request so a
                            // later settings result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also drops the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second permission step, storage write access, for setting a track as ringtone, notification
     * or alarm. If access is already granted it sets the ringtone at once and clears the pending
     * state. Otherwise it stores the request and asks for access, either through an explanatory
     * dialog or directly. The outcome then arrives in onRequestPermissionsResult under the same
     * request code.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanatory dialog comes first.
            // Its OK button sends the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode (1, 2 or 3) is passed as the request
                                        // code so that onRequestPermissionsResult can map it back
                                        // to the ringtone type.
                                        ActivityCompat.requestPermissions(Radio246069.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }

            // No rationale is needed, so the system request goes out directly. The pending fields
            // stay set until the result callback clears them.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
        // (alarm). For example, request 3 for position 5 calls setRingtone(5, 4).
        switch (requestCode)
        {
            case 1:
                setRingtone(itemIndex, 1);
                break;

            case 2:
                setRingtone(itemIndex, 2);
                break;

            case 3:
                setRingtone(itemIndex, 4);
                break;
        }

        // Access was already granted and the ringtone service has been started, so nothing is left
        // pending.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Reuses one Toast instance, so each new message replaces the text of the last one. Null or
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop buttons and colors the title and time texts. A textColor of
     * -1 means the color comes from the toolbar theme attribute; if that attribute does not
     * resolve, primaryColor keeps its previous value. toolbarTextColor is derived from the same
     * theme as its secondary color, with primaryColor as the fallback.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int attrColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (attrColor != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attrColor));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // toolbarTextColor starts as primaryColor and is replaced only when the theme attribute
        // resolves.
        toolbarTextColor = primaryColor;

        int attrColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (attrColor != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attrColor), primaryColor);
        }

        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        final ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the activity's playlist, keeps the saved shuffle mode with repeat off, is synced with the
     * player, and is pushed into the list adapter. A failed load falls back to expanding the
     * playlist from resources. Expansion results and expansion errors also collapse the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatched;
                // A new playlist always starts with repeat off. The shuffle mode comes from
                // preferences, falling back to the old playlist or the player.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // Computed before the playlist field is replaced, so it compares the player with
                // the previous playlist. A player with no playlist, or one playing the old version
                // of this list, receives the new one below.
                playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist loadedPlaylist = Radio246069_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService copies the player's current position and state into the new
                    // list before the adapter shows it, so the playing row stays highlighted.
                    syncWithService(playlist);

                    setupAdapter();
                    // The loaded list is saved right away, through the manager's SAVE action.
                    savePlaylist();

                    if (playlistMatched) {
                        // syncWithService may have returned without handing over the playlist;
                        // this call makes sure a matching player gets the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused player starts the blinking time display, as the Paused state
                    // broadcast does.
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored playlist could not be loaded, so it is rebuilt from the track
                // resources. That leads to PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that no save is requested here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean playlistMatched;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // Only set the item in audio service if it's the same playlist
                playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist loadedPlaylist = Radio246069_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    setupAdapter();

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is finished, so the refresh spinner started by expandPlaylist is
                // collapsed even if no playlist was produced.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws for an unknown
                // name. Only ERROR_EXPANDING has an effect, which is to stop the refresh spinner.
                String extra = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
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

    // Broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                // Ignore events if the current playlist isn't the one playing
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name, because valueOf throws for null or
                // unknown values.
                String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // The time text blinks only while paused. Preparing, stopped and playing stop the
                // blinker.
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops any blink with the
                    // time visible, and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress and time, shows the play button and stops the
                    // blink. It also clears the title unless it is the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updateControls(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the once-a-second progress updates through
                    // refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused blinks the time display until another state stops the blinker.
                    case Paused:
                        updateControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The row states depend on the playback state, so the list is redrawn after every
                // state change. recycler is set in onCreate.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again after onStop has cleared it.
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    // Update the time display even if there's no seekbar
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track label. While stopped, any other title blanks
                // the display, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; an error without a message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set from the binder on connection and cleared in onDestroy. Many methods check it for null
     * because it is absent until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection is made. It stays null until then, so the context menu actions
     * fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set true in onStart when bindService is called, and again on connection. onStop uses it to
     * decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * The running reconciliation pass. It is started on each cache connection and cancelled in
     * onStop.
     */
    private CacheTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved with the instance state and restored by
     * a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in the track info dialog. showTrackInfo fills
     * them, they survive recreation through the instance state, and onPrepareDialog hides every
     * section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up while the progress dialog is showing. It is saved
     * with the instance state so the lookup restarts after recreation, and cleared when the result
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's URI by isNewHtml; a matching URI skips the stream lookup
     * and shows empty stream info. It is volatile because it may be written from outside the UI
     * thread, and it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Receives the player service. On connection it refreshes the controls, resumes the paused
     * blink, and reconciles playlists: an empty player gets this playlist, and a player already on
     * this playlist has its instance adopted so both sides share one object. It then consumes any
     * pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; get() can give null, which the null
            // checks below handle.
            final ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A player without a playlist, or with an empty one, is given this list without
                // autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means later index changes made by either
                    // side are seen by both, and the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent and wins over the generic autoplay
                // flag. Playback starts only when the player is stopped, or paused on a different
                // playlist, so a paused session on this list is not taken over. Both flags are
                // cleared either way, so setupAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects its data files and starts a reconciliation pass over the
     * current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file is switched and its load requested before the task starts, because
            // the task reads the cache records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246069_cache.dat");
            cacheTask = new CacheTask();
            // CacheTask reads the playlist and services through this field, so it must be set
            // before execute.
            cacheTask.activity = Radio246069.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops cacheSession; onStart binds again if cacheBound is
            // false.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private TrackInfoLoader cacheSession;
    /**
     * The view references below are looked up lazily on first use. onStop clears trackTitleView
     * and seekBar so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the visibility of the time view, giving the blinking paused display. Paused
     * states start it; Preparing, Playing, Stopped and onStop stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player position and shows it on the seek bar and time text. It reschedules itself
     * every 1000 ms only while the player is playing, so pausing or stopping ends the loop after
     * one more tick. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update the time display even if there's no seekbar
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the title, time and play/pause buttons in line with the player, but only when the
     * player is on this playlist. It starts the progress polling when playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the cached view is null. playTrack and onStop
                    // clear that cache, which makes the next call reload the title from the
                    // player.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position is known, shown as 0:00; otherwise TimeFormatter
                    // renders the value.
                    int pos = audioService.getPosition();
                    String timeText = "0:00";

                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    }

                    setTimeText(timeText);

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Remembers the text in statusText, which is saved with the instance state and compared
     * against the no-track label, and shows it if the title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The pause button is shown only while playing this activity's playlist, and the play button
     * otherwise. The two are never both visible.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the track at a list position. It moves the playlist's current index, hands the
     * playlist to the player, and sends the play action with the index. If the player is not bound
     * yet, it binds with the same intent so the UI can follow. Nothing plays when the adapter has
     * no item there or the player is missing, but the index has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, which may hold the service's shared instance after
        // adoption.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off so the service plays just the requested index.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Returns the saved shuffle mode from preferences. Without one, it uses the playlist's mode,
     * then the player's, then SEQUENTIAL. A stored value must be a ShuffleMode name, which
     * setShuffleMode guarantees by saving mode.name().
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist playlist;
    /**
     * True when the track resources can be expanded into a playlist; onCreate sets it. It decides
     * whether onStop saves and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Position requested by the launching intent's AutoPlayTrack extra on a fresh launch, or -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to play
     * once both the playlist and player are ready.
     */
    private boolean autoPlayPending;

    /**
     * Creates the list adapter on first use, or points the existing one at the current playlist,
     * then restores the saved scroll position. If the player is already bound, it also consumes
     * the pending autoplay request under the same stopped-or-paused-elsewhere rule as the player
     * connection, so whichever of the two runs first starts playback.
     */
    private void setupAdapter() {
        if (recycler == null) {
            return;
        }

        // The adapter receives this activity three times, as context, item click listener and
        // context menu listener, along with the row layout.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio246069);

            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            boolean playerActive;
            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                playerActive = audioService.isStopped();

                // Autoplay starts only when the player is stopped, or paused on another playlist. A
                // player paused on this playlist stays paused.
                if (playerActive || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Clearing both flags stops the player connection from starting playback a second
                // time.
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method ends here; autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }

                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                playerActive = audioService.isStopped();

                if (playerActive || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the list position stored by savePosition under "listIndex", or to position 0 when
     * none is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. It is called from onPause and before a manual
     * refresh, and commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        String state = playlist.playerState.name();

                        edit.putString("playerState", state);
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needsRefresh;
    boolean showingTrackInfo;

    /**
     * Evaluates to "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resources through the manager's EXPAND action. A fresh
     * playlist carrying this folder, the saved shuffle mode, repeat off and the class name as id
     * is stored as the manager's loaded playlist first. The intent passes the four resource array
     * ids, the file name, and a request to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent plistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246069_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Radio246069/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Playlist initialPlaylist = builder.build();

        Radio246069_PlaylistManager.setLoadedPlaylist(initialPlaylist);

        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246069_track_files);
        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246069_track_titles);
        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246069_track_descriptions);
        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246069_track_types);
        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246069_playlist.json");
        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plistIntent);

        // Show a refresh busy indicator
        showRefreshAction();
    }

    /**
     * Sends the current playlist to the manager for saving. It is stored in the manager's static
     * slot before the service starts, so the SAVE action finds it.
     */
    private void savePlaylist() {
        Intent plistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.SAVE", null, this, Radio246069_PlaylistManager.class);

        plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246069_playlist.json");
        Radio246069_PlaylistManager.setLoadedPlaylist(playlist);
        startService(plistIntent);
    }

    // If we're currently playing the same playlist, put the new focus track in it
    private void syncWithService(Playlist focusPlaylist) {
        if (audioService != null && focusPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // When the player's list is not isEqualTo this one but isSameAs the focus list,
                // the player's current item is located in the focus list. The player's own index
                // is used if it still points at its current item. Otherwise the item is searched
                // by value and then by URI. The found index is applied only when valid, so an
                // unmatched track leaves the focus list's index alone.
                Playlist.prepare();

                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A player on an unrelated playlist keeps its list; the handover at the end is
                    // skipped.
                    if (!currentPlaylist.isSameAs(focusPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = focusPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = focusPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (focusPlaylist.isValidIndex(index)) {
                        focusPlaylist.setCurrentIndex(index);
                    }
                }

                // The focus list takes the player's playback state, which savePosition later
                // writes out.
                focusPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached also when the player had no playlist at all, so that case also gets the
            // focus list.
            audioService.setPlaylist(focusPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the refresh spinner on the menu item. If the menu is not built yet, refreshPending
     * makes onCreateOptionsMenu start it later. The flag is saved with the instance state, so a
     * spinner survives rotation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu build does not restart
     * it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * True only when the player is bound and playing a playlist isSameAs this one. It gates the
     * player broadcasts, control updates and the prev/next routing.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * This callback is called when the user is about to leave the activity due to user
     * action (eg: pressing home).
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This callback is called when the ad content is ready to be loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the banner is placed in the content ad
        // layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Handles the return from the write settings screen, request code 50. If access is now granted
     * and a request is stored, the storage permission step runs next. Otherwise the stored request
     * is dropped. Other codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the storage permission result back to a ringtone type, 1 to 1, 2 to 2 and 3 to 4, using
     * the stored list position. An empty result array (an interrupted request) or a denial sets
     * nothing. The pending fields are cleared for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone (1), notification (2) or alarm (4). Each
     * refusal shows a long toast: storage not mounted, no playlist, invalid position, live stream,
     * or a ringtone request on a device without telephony.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isStorageMounted()) {
            final String audioError;
            // Set track as the selected ringtone

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        audioError = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, audioError, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the plain ringtone type needs telephony; notification and alarm sounds
                    // go ahead on any device.
                    if (hasTelephony() || type != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    audioError = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, audioError, Toast.LENGTH_LONG).show();
                }
            } else {
                audioError = getString(R.string.error_no_playlist);
                Toast.makeText(this, audioError, Toast.LENGTH_LONG).show();
            }
        } else {
            final String audioError = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, audioError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the player's playlist, saves its name in
     * preferences for getPlayMode, and toasts the description when it is non-empty. Menu callers
     * pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Applies a repeat mode through the player and to this playlist, saves its name under
     * REPEAT_MODE, and toasts the description when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Called with the result of an info lookup. It clears the lookup state, so a later save does
     * not restart it, then posts to the UI thread to swap the progress dialog (3) for the info
     * dialog (2) filled from the item and optional stream data.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            final Activity parent = this;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Stream data is used only when present and not the empty marker; otherwise
                    // the dialog shows just the item's title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A stream song title is appended after a blank line; for example, item
                        // "Station" with song "Track" gives "Station", two line separators, then
                        // "Track".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // The stream text is built line by line: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate
                        // without a trailing separator.
                        trackInfoShoutcast = parent.getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += parent.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += parent.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoShoutcast += parent.getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast += parent.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a restored instance brings back a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. It decides whether a live stream
     * lookup runs.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name. The name is resolved to a full path by
     * the service before the existence check.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * The same click listener serves both buttons, so each caller switches on which button was
     * pressed. The cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Write settings access is a runtime check only from Android M (API 23). Earlier versions are
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE hides the
     * ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A header color of -1 leaves the control background alone. The body color always goes to
     * applyThemeColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyColor);
    }

    /**
     * Routes the player control buttons. Play, pause and stop go to the player service as intents.
     * Prev and next act on the player when it plays this list, and otherwise only move this list's
     * index. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the player first, so pressing play
                    // switches the player from another list to this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist, index 0 is requested.
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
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
                // When another list is playing, prev and next move this list's selection locally
                // and redraw it, without affecting the player.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio246069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio246069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String desc;
                Playlist.ShuffleMode shuffleMode;

                // The toggle reads getPlayMode, which prefers the saved preference. For example, a
                // saved SHUFFLE switches to SEQUENTIAL even if the playlist object says otherwise.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    desc = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    desc = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, desc);
            } else if (id == R.id.indicator_repeat) {
                String desc;
                Playlist.RepeatMode repeatMode;

                // With no playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        desc = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        desc = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        desc = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, desc);
            }
        }
    }

    /**
     * Runs the list context menu actions. The item id carries the playlist position and the group
     * id selects the action, matching how onCreateContextMenu adds entries. Actions on playback
     * return true and may log an event; unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean logEvent = false;

        switch (groupId) {
            // Group 6 shows the progress dialog (3); onPrepareDialog starts the lookup for
            // pendingItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1, 2 and 3 check write settings access first, then storage permission, before
            // setRingtone runs with type 1, 2 or 4.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // The text comes from describeItem; it is replaced by the app name
                            // text only if that formatted result is empty.
                            String desc = describeItem(audioItem);

                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case 11:
                // Download the track and play it once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries everything the player needs to start this track
                        // after the download finishes without this screen: index, player type,
                        // playlist id, manager action prefix and title.
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246069_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }

                        // A nested PendingIntent lets the player reload this playlist from its
                        // saved file before playing.
                        Intent loadIntent = Radio246069_PlaylistManager.createLoadIntent(this, "Radio246069_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache bound, the download goes through the service directly
                            // with autoplay on. Otherwise an intent starts AudioCacheService with
                            // the same URI and autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Add to cache uses the same eligibility rule as download and play, but never
                    // autoplays.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Pause and stop act only when the player is on this list and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Resetting the current playing track resets the player and its saved
                    // progress. Any other row just has its saved progress set to 0 in the cache
                    // service. The list is redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Removes the cached file through the bound service, or through a DELETE
                    // intent when the cache is not bound.
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only actions that start playback or a download set this flag.
        if (logEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * A tap on a row plays that position. Negative positions, such as a row with no valid
     * position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry carries the position as its item id and the action
     * as its group, which onContextItemSelected decodes. Invalid positions get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // List item
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device, matching the check in
            // setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries depend on the record. A cached file offers removal, a queued or
            // downloading track offers cancel, and any other state offers both download and play
            // and add to cache. They appear only for downloadable tracks while the cache service
            // is bound.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.hasCachedFile(item.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246069_activity_title);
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
    protected boolean isParentReachable() {
        // The shared static helper decides reachability for the "material" target.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This is the list of classes to consider when searching for a parent in the navigation
     * hierarchy.
     *
     * @return an array of fully qualified class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent search uses the class names listed in the activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate wires the controls and the list, restores the track info and refresh state, and
        // then starts getting a playlist. If no playlist work is running, expandable resources are
        // loaded through the manager (its broadcasts fill the list), and other resources are built
        // here at once. If playlist work is already running, it only restores the refresh spinner.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Radio246069_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation gives
        // no view.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View controlInflated = stub.inflate();
            if (controlInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The inflated controls must contain all four views, because their results are used
        // without a null check.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // The list has a fixed size, so adapter changes do not relayout the RecyclerView itself.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppId(this);
        }

        boolean onCreateCalled = false;
        if (savedInstanceState != null) {
            // onCreateCalled ends up true when an info dialog was showing or an info lookup was
            // running. That keeps the load request below at a maximum age of 0 instead of one day.
            onCreateCalled = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = onCreateCalled;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                onCreateCalled = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean intentHandled = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay applies only to a fresh launch. A recreated instance ignores the
            // AutoPlayTrack extra so rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intentHandled = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch from anything but a notification asks for track 0 to play once ready.
        autoPlayPending = savedInstanceState == null && !intentHandled;

        if (!Radio246069_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246069_track_types, R.array.Radio246069_track_files);

            if (playlistExpandable) {
                // 86400000 ms is one day; it is used only for a plain fresh start.
                long maxAgeMillis = 0;

                needsRefresh = true;

                if (!showingTrackInfo && !onCreateCalled) {
                    maxAgeMillis = 86400000;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter
                // triggers expandPlaylist.
                Intent plistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.LOAD", null, this, Radio246069_PlaylistManager.class);

                plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246069_playlist.json");
                plistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(plistIntent);
            } else {
                // Without expandable resources, the playlist is built synchronously with the same
                // folder, shuffle, repeat and id settings as expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = "Radio246069/radio_playlist_24";
                Playlist.PlaylistExpander tracks = builder.withResources(
                        this,
                        R.array.Radio246069_track_files,
                        R.array.Radio246069_track_titles,
                        R.array.Radio246069_track_descriptions,
                        R.array.Radio246069_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlayMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();

                playlist = tracks.build();

                setupAdapter();
            }
        } else {
            // A recreated instance keeps its saved expandable and refresh flags; only a fresh
            // launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246069_track_types, R.array.Radio246069_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio246069_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad content
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // The current rotation is recorded on every creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved each time the screen pauses.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Called to create a new options menu.
     *
     * @param menu the menu to fill
     * @return true to show the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // The share item is forced into the toolbar when shareMenuVisible is set, and removed
        // otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called after onCreateOptionsMenu().
     *
     * @param menu the menu to update, if necessary
     * @return false to disallow menu display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialogs before they show. Dialog 2 fills each info section and hides its
        // heading, divider and text when the value is empty. Dialog 3 starts the lookup for
        // pendingItem, chosen by source: a live stream query, an asset file read, or an HTTP read.
        // All of them report back through showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filling requires the view inflated by onCreateDialog; a dialog that is no longer
                // wanted is left unchanged.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a post, after the new description
                            // has been laid out; scrolling earlier would be clamped to the old
                            // content height.
                            final ScrollView s = trackInfoView.findViewById(R.id.scrollview);

                            if (s != null) {
                                s.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        s.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // A live stream URI that matches lastBadHtml skips the network query and shows
                    // the dialog without stream data.
                    if (item.type.isLiveStream()) {
                        // Check for new track info
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            // Live stream info
                            Radio246069$15 listener = new Radio246069$15(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Local file info
                        Radio246069$16 listener = new Radio246069$16(this, item);

                        // Asset paths are joined to the playlist folder, or to the default folder
                        // when there is no playlist; for example "Radio246069/radio_playlist_24"
                        // plus "a.mp3" gives "Radio246069/radio_playlist_24/a.mp3". An empty
                        // folder leaves the URI as is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String uriValue = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio246069/radio_playlist_24";
                                String uri = (folder != null && !"".equals(folder)) ? folder + "/" + uriValue : uriValue;

                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // Log the error
                                e.printStackTrace();

                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable for this item is posted instead of starting a task.
                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio246069$17(this, item));
                                }
                            }
                        } else {
                            // This is a file on the net
                            HttpInfoTask httpTask = new HttpInfoTask(listener);
                            infoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the lookup already finished, a
                    // runnable is posted for this activity instead of starting a lookup.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio246069$18(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialog 2, the track info view, and dialog 3, the progress spinner, on first use.
        // trackInfoView is kept for onPrepareDialog. OK or cancel on the info dialog clears
        // showingTrackInfo, so it is not reopened after recreation.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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

            case 3:
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // request creates it fresh.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called when an options item is selected.
     *
     * @param item the selected item
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar menu. Share builds its text from the player's track when one is
        // loaded, otherwise from this list's current item, and falls back to the app name. Repeat
        // items act only with a playlist; refresh saves the scroll position and rebuilds the
        // playlist from resources. Items left unhandled go to the base class.
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.share) {
            String desc = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                // The player's now-playing text is used unless it is empty or the no-track label;
                // the track's URI is then appended after a space.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, title);
                }

                final AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null && nowPlaying.hasUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += nowPlaying.uri;
                }
            } else {
                // Without a player track, the list's current item is described; an index of -1
                // leaves the text empty.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
            }

            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, desc);

            startActivity(share);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Enable shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            // Disable shuffle
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_all) {
            // Enable repeat all tracks
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            // Enable repeat current track
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            // Disable repeat
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }

            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the rebuild; restoreScroll runs again when the
            // new list reaches setupAdapter.
            savePosition();

            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();

            handled = true;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity restarts after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for screens with expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Save any temporary configuration information
     *
     * @param outState the bundle to hold the state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running lookup's item is saved, so the recreated instance reopens the spinner and
        // restarts the lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is read just before saving, and only while the info
        // dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh spinner request, the refresh item flag and the expandable flag are saved, so
        // a recreated instance shows the same menu state.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     *
     * @return the object supplied by the base class
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Need a reference to the audio service in order to check its state
        playerMode = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a bind already in progress is not repeated. The START
        // action carries player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set right after bindService, before the connection arrives, so onStop
        // unbinds even a bind that has not connected yet.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is registered only when its field is null. onStop unregisters them and
        // clears the fields, so a start/stop pair registers once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Use local broadcasts
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for ringtone intents
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Use local broadcasts
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager intents
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are brought in line at once if the player is already bound; otherwise the
        // connection callback does it.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        // onStop reverses onStart. It saves an expandable playlist unless a save is already
        // running, cancels the cache pass, unbinds both services, unregisters the receivers, stops
        // the blink, and drops the cached views so the next start finds them again.
        super.onStop();

        if (playlistExpandable && !Radio246069_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before unbinding, so it stops touching the cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding a connection that isn't bound throws IllegalArgumentException, so the flags are
        // checked first.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        // Clearing these makes refreshPlaybackUi on the next start reload the title and find the
        // seek bar again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed; a running expansion will not restart it on the next menu
        // build.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled, and the player reference is dropped before the base
        // class finishes destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
