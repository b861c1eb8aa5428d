/*
 * Shows a list of radio tracks, hands playback to a bound AudioService through intents and follows
 * download state through a bound AudioCacheService. The playlist comes from one of two places. It
 * is built directly from resource arrays, or it is loaded or expanded by
 * Radio246060_PlaylistManager, which answers with local broadcasts. Three inner receivers are
 * registered in onStart and unregistered in onStop; one of them turns service broadcasts into
 * title, seek bar, time text and play/pause button updates. The playlist field is shared by the
 * screen, the adapter and the service, and replacePlaylistInService and the service connection use
 * isSameAs to keep those three in step. Start-up auto play runs only once both a playlist and a
 * connected service exist, and ringtone, notification and alarm requests go through a
 * write-settings check and then a storage-permission check, carried across dialogs by
 * pendingRequestCode and pendingRequestArg.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio246060 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the tag
     * "material".
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    private static boolean enabled = true;

    /**
     * Set in onCreate, before onStart registers the receivers with it; each receiver registered
     * here is unregistered through it in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned in onCreate, before onStart registers any receiver. Receivers, clicks and playTrack
     * call getAdapter on it without a null check, so that order matters.
     */
    protected RecyclerView recyclerView;
    /**
     * Taken from the binder in playerConnection and dropped only in onDestroy. Nearly every call
     * site checks it for null because it stays null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean playerBound = false;

    /**
     * Set when cacheConnection connects. CacheSyncTask reads it from a background thread.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to true right after bindService in onStart, before the connection arrives, so it means
     * "bind requested" as much as "bound". onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;

    /**
     * The list shown on screen. After onServiceConnected or replacePlaylistInService it can be the
     * very object the service plays, so index and state changes made here are also seen there.
     */
    private Playlist playlist;
    /**
     * Cached lookup of the title view. playTrack and onStop reset it to null, and updatePlaybackUi
     * only copies the service's now-playing text while it is null.
     */
    private TextView trackTitleView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so its result is
     * dropped once the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Request codes for the storage permission request. onRequestPermissionsResult maps each one
     * back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen and checked in
     * onActivityResult.
     */
    private static final int MODIFY_SETTINGS_REQUEST_CODE = 50;
    /**
     * Remembers which sound action and which list position are waiting on a permission step. -1 in
     * both means nothing is pending, and every path that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Managed dialog ids. showDialog builds them in onCreateDialog and refills them in
     * onPrepareDialog on each show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate, reset to 0 for each new info result and applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to tell a recreation from a fresh start.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays hold tracks that Radio246060_PlaylistManager must expand. It
     * turns on the refresh action, saving on stop and the ad refresh on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first place with
     * both a list and a service tries track 0 and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item. showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can replay it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One file name serves the LOAD, SAVE and EXPAND requests and the reload intent attached to
     * download auto-play, so all of them act on the same saved list.
     */
    public static final String
            SAVED_PLAYLIST_FILENAME = "Radio246060_playlist.json";

    /**
     * A background of -1 leaves the controls bar and toolbarColor unchanged. The foreground colour
     * is always passed on, and applyToolbarColor treats -1 as "use the theme's primary colour".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(fgColor);
    }

    /**
     * Writes the dialog, fetch and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is under way. onCreate counts a restored pending item as
        // "showing info" and then asks the manager for a max age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId. The share text passes it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Starting values only. applyToolbarColor, called at the end of onCreate, replaces both.
     */
    private int themeColor = -536870913;
    private int accentTint = -536870913;
    /**
     * Changed only by onToolbarSwatchReady when it receives a real background colour.
     */
    private int toolbarColor;

    /**
     * Found lazily by the receivers and progressRunnable and set back to null in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * The first three keys go into the activity's own getPreferences file through saveListIndex.
     * The rest are Bundle keys for onSaveInstanceState and onCreate.
     */
    private static final String
            SAVED_LIST_INDEX = "listIndex",
            SAVED_PLAYER_STATE = "playerState",
            SAVED_CURRENT_TRACK = "currentTrack",
            SAVED_STATUS_TEXT = "StatusText",
            START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady",
            NEED_REFRESH_ACTION = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            SHOWING_TRACK_INFO = "ShowingTrackInfo",
            GETTING_TRACK_INFO = "GettingTrackInfo",
            LAST_BAD_HTML = "LastBad7Html",
            TRACK_INFO_TITLE = "TrackInfoTitle",
            TRACK_INFO_ALBUM = "TrackInfoAlbum",
            TRACK_INFO_ARTIST = "TrackInfoArtist",
            TRACK_INFO_YEAR = "TrackInfoYear",
            TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved list was loaded. It becomes the screen list with repeat forced OFF and the
            // stored shuffle mode, is pushed to the service and the adapter, and is saved back
            // through the manager.
            if ("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the old screen list with
                // the service's list. It is also true when the service has no list yet, and false
                // whenever the service is not connected.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio246060_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistInService(playlist);
                    refreshAdapter();
                    // Writes the freshly loaded list back under SAVED_PLAYLIST_FILENAME through
                    // savePlaylist, which also makes it the manager's current list.
                    savePlaylist();

                    // When the service was already on this list, or had none, it is switched to
                    // the new object so later index and state changes stay shared.
                    if (sameAsService) {
                        // Same one is being played
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Restarts the time-text blink that a Paused broadcast would have started,
                    // because the list object changed while the service sat paused on it.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null)
                            blinkRunner.start();
                    }

                }
            } else if ("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, the list is built again through an
                // EXPAND request, and the refresh progress is shown.
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded from resources. The handling matches PLAYLIST_LOADED except that
                // nothing is saved here, since loadPlaylist already asked for
                // SAVE_AFTER_EXPANDING, and the refresh progress is hidden.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist originalPlaylist = Radio246060_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistInService(playlist);
                    refreshAdapter();

                    if (sameAsService) {
                        // Same one is being played
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no current list, so the progress indicator never
                // stays up after an expand finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect:
                // it stops the refresh progress that loadPlaylist started.
                String statusStr = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions. Both actions are received
     * and left without effect on this screen.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service plays some other list are ignored, so another screen's
            // playback never changes these controls. This also guarantees audioService is non-null
            // in the branches below.
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name. valueOf rejects anything else
                // with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button at once and puts the seek bar and time back
                    // to zero, so the controls react before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused swaps back to the play button and starts blinking the elapsed time.
                    // Playing, Preparing and Stopped stop the blink and leave the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                            blinkRunner.start();
                        break;
                    // updatePlaybackUi posts progressRunnable when the service reports playing,
                    // which starts the one-second position polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets position and buttons and clears the title. A "no track"
                    // message is kept, because it already says there is nothing playing.
                    case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null && timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the row of the current track shows the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the "no track" string. A real title that
                // arrives while the service is stopped and something other than "no track" is
                // shown is blanked instead, which keeps the cleared title set by the Stopped
                // branch.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar progress and the formatted time
                // text. The time text is still updated when the seek bar is not in the layout.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place. A broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the share text for one item: its title, then any of artist, album and year in
     * brackets separated by commas, then its uri; with no title the uri is used alone. Example:
     * title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", then a space and the
     * uri if the item has one, and the whole is placed into the listening_to string. A null item
     * puts an empty string into that format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningTo = title;
                String shortArtist = item.artist;
                String shortAlbum = item.album;
                String shortYear = item.year;
                boolean haveArtist = shortArtist != null && shortArtist.length() > 0;
                boolean haveAlbum = shortAlbum != null && shortAlbum.length() > 0;
                boolean haveYear = shortYear != null && shortYear.length() > 0;
                // The bracket is added only when at least one of the three parts is present.
                // Example: album "B" and year "2001" with no artist give " (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    listeningTo += " (";
                    if (haveArtist) {
                        listeningTo += shortArtist;
                        if (haveAlbum)
                            listeningTo += ", " + shortAlbum;
                        if (haveYear)
                            listeningTo += ", " + shortYear;
                    } else if (haveAlbum) {
                        listeningTo += shortAlbum;
                        if (haveYear)
                            listeningTo += ", " + shortYear;
                    } else if (haveYear)
                        listeningTo += shortYear;
                    listeningTo += ")";
                }
                // The uri is appended only when hasUri is true. The else branch below uses a
                // non-empty uri even without that check.
                if (item.hasUri()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningTo = item.uri;
            }
        }
        // The result always goes through the listening_to format, even when no item details were
        // found.
        return getString(R.string.listening_to,
                listeningTo);
    }


    /**
     * The share item is forced into the toolbar when showShareAction is set and removed otherwise.
     * The refresh item is kept only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        // refreshMenuItem is captured here. If a refresh started before the menu existed, as
        // recorded in startProgressWhenReady, its progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the MivorioActivity overload with false as its last
        // argument, which produces the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Returns true for items handled here. handled set to false passes the item on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The repeat items take effect only with a playlist. Without one they are passed to
            // the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            // The shuffle items apply the mode but leave handled false, so the superclass is still
            // offered the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Remembers the scroll position first, so restoreScrollPosition can return to it after
            // the expanded list arrives through PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListIndex();
                loadPlaylist();
                String eventName = getAnalyticsEventName();
                String bandTitle = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // While the service has a track, the share text uses its now-playing text, unless
                // that is the "no track" string, followed by the current item's uri. Otherwise it
                // describes the screen list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUri()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // When nothing could be described, the text names the app, so the share intent
                // never carries empty text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            default:
                handled = false;

        }

        // Unhandled items go to the superclass, which gives the final result.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * "no track" string by the Stopped and NOW_PLAYING_TEXT_CHANGED branches.
     */
    private String statusText;

    /**
     * Stores the text even when the view is not in the layout, so it can be saved and shown again
     * after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the view up only when it is not cached. It does nothing when the layout has no time
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects position in the screen list, gives that list to the service without auto-advance and
     * sends PLAY with the index. The item comes from the adapter, so recyclerView must already
     * have its adapter. Nothing is sent when the position has no item or the service is not
     * connected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Before each PLAY the service's list is set to the screen list, so the index refers to
        // the same items.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Radio246060.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached view makes the next updatePlaybackUi fill the title from the
            // service.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the UI. bindRequested keeps onStart from binding a second time and
            // makes onStop unbind.
            if (!playerBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service, to the screen list and to the REPEAT_MODE preference. A
     * toast shows only for non-empty text: the menu passes null, the repeat indicator passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // commit writes synchronously, so the preference is stored before the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service's list can be a different object from the screen list, so both get the new mode.
     * PLAYLIST_MODE is what getPlaylistMode reads first later on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Lower-casing "Radio" gives the event name "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons; views are matched by id, and a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            // Sends the screen list's current index, or 0 without a list, and tags the request
            // with player type 3, the same value stored on the service.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Radio246060.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String actionName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio246060.this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio246060.this, audioService.getClass()));
                }
                break;
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the screen list's selection moves and the rows are redrawn; nothing starts
            // playing.
            case R.id.prev:
                // isPlayingPlaylist is true only with a connected service, so audioService can be
                // used directly here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio246060.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio246060.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            // Without a list the mode counts as OFF, so the first tap sets ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;
            // Toggles from the stored mode returned by getPlaylistMode rather than from the list's
            // own field, which can differ from it.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
        }
    }

    /**
     * Binding is requested from onStart and from playTrack; this connection takes the service,
     * aligns playlists and runs start-up auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef. get() can return null, which the
            // later checks on audioService cover.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            updatePlaybackUi();

            if (audioService!= null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                if (blinkRunner != null)
                    blinkRunner.start();
            }

            // An empty service receives the screen list without auto play. A service on the same
            // list by isSameAs is adopted instead: the screen and the adapter switch to the
            // service's object, so both share one current index and state. A service on any other
            // list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // See if they are for the same list of items
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent wins over autoPlayOnStart. Both are
                // cleared, so the start-up play is tried once, either here or in refreshAdapter,
                // whichever first has both a list and a service.
                boolean mayAutoPlay = audioService.isStopped() ||
                    audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // mayAutoPlay lets a stopped service play, or one paused on another list, but
                // never interrupts a playing service. Example: paused on this same list gives
                // false, and the flags below are still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at its data file, asks it to load this screen's cache file,
        // then starts a CacheSyncTask to reconcile cache records with the playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246060_cache.dat");
            // The task reads activity fields from its background thread, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio246060.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        String actionName = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Fields shown by the track info dialog. setTrackInfo or the saved state fills them, and
     * onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens and cleared
     * when the result is shown, the fetch is cancelled or the screen is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write made on another thread is seen by the main thread. A live stream whose
     * uri equals it skips the stream fetch and shows empty info, and it survives recreation
     * through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, and so bound to the main thread's looper. Runnables posted to it
     * touch dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * False for null, so an item without a uri never starts a stream fetch.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fetch callbacks can end here. The task and pending item are cleared at once, and the dialog
     * swap is posted to the main thread: the progress dialog is removed, the fields filled,
     * scrolling reset to the top, then the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                setTrackInfo(item, info);

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);

                isDifferentHtml(item.uri);
            }
        });
    }

    /**
     * Fills the dialog fields. When real stream info is present, its song title is added under the
     * item title after a blank line (example: item "Station" and song "X" give "Station", two line
     * breaks, "X"), and the status, listener counts and bitrate become the shoutcast section.
     * Artist, album and year are always blank, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, so it marks "no info" the same way null
        // does.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    eol + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    eol + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    eol + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Switches for the context menu entries and the share action. They start true here, and
     * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu all check them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Each entry carries its action in the group id and the list position in the item id, and
     * onContextItemSelected decodes both. Invalid positions get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);

        // The track info entry (group 6) is offered only when an item exists; otherwise a generic
        // header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs telephony, which setRingtoneOrSound checks again for the
        // ringtone type.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Cache entries need a downloadable item and a bound cache service. A cached file offers
        // removal (19), a queued or running download offers cancel (13), and anything else offers
        // both download requests (11 and 12).
        if (item != null && item.isDownloadable() && audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
            if (audioCacheService.hasCachedFile(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
            }
        }
    }

    /**
     * Menu items carry the playlist position as their item id and the action as their group id, as
     * set up in onCreateContextMenu. Every recognised group returns true, even when its checks
     * end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position that onCreateContextMenu stored.
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            int menuGroupId = item.getGroupId();
            boolean setRingtone = menuGroupId == 1;
            boolean setNotification = menuGroupId == 2;
            boolean setAlarm = menuGroupId == 3;
            boolean share = menuGroupId == 4;
            boolean cache = menuGroupId == 11;
            boolean download = menuGroupId == 12;
            boolean stopDownloading = menuGroupId == 13;
            boolean play = menuGroupId == 14 || menuGroupId == 15;
            boolean pause = menuGroupId == 16;
            boolean stop = menuGroupId == 17;
            boolean clearPosition = menuGroupId == 18;
            boolean removeFromCache = menuGroupId == 19;
            boolean taggedInfo = menuGroupId == 6;

            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch for
            // pendingTrackItem.
            if (taggedInfo) {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            } else if (setRingtone) {
                // Ringtone, notification and alarm share one chain: write-settings permission,
                // then storage permission in ensureStorageAccess, then setRingtoneOrSound. A
                // missing write permission first sends the user to the system settings screen.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStorageAccess(RINGTONE_REQUEST_CODE, position);
                    } else
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                }
            } else if (setNotification) {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStorageAccess(NOTIFICATION_REQUEST_CODE, position);
                    } else
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                }
            } else if (setAlarm) {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStorageAccess(ALARM_REQUEST_CODE, position);
                    } else
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                }
            } else if (share) {
                // Shares the same text buildListeningText produces, with the app name as fallback.
                // A missing list or item gives an error toast and no intent.
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
            } else if (cache) {
                // Group 11 starts a download whose completion plays the track, through a
                // PendingIntent that the cache service fires. Live streams and items that cannot
                // be downloaded are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // intent and the load intent do not replace each other or earlier ones
                        // with the same intent.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // The play request names the playlist id, the manager prefix and a
                        // PendingIntent that reloads SAVED_PLAYLIST_FILENAME, so the service can
                        // find the list even when this screen is gone.
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, Radio246060.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (list != null)
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246060_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        Intent loadIntent = Radio246060_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(Radio246060.this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carrying the uri and the auto-play intent starts the service
                            // with the same request.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            String actionName = getAnalyticsEventName();
                            String mediaTitle = getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (download) {
                // Group 12 queues a download without auto play, with the same skip rules as group
                // 11.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
            } else if (stopDownloading) {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null &&
                    audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
            } else if (play) {
                // Groups 14 and 15 play the track at position just like a row tap.
                playTrack(position);
                String actionName = getAnalyticsEventName();
                String mediaTitle = getActivityTitleForAnalytics();
            } else if (pause) {
                // Pause and stop act only when position is the current track of the list the
                // service is playing; any other row does nothing.
                if (audioService != null &&
                    playlist != null) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            } else if (stop) {
                if (audioService != null &&
                    playlist != null) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            } else if (clearPosition) {
                // Resets the saved playback progress of the item to 0. For the current track of
                // the service's list, the player is reset as well, and the rows are redrawn only
                // when something changed.
                boolean needUpdate = false;
                if (audioService != null &&
                    playlist != null) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (removeFromCache) {
                // Removes the cached file, through the bound service or else through a DELETE
                // intent carrying the item's uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        }
                    }
                }
            } else {
                // An id with a valid position but an unknown group goes to the superclass. Every
                // group recognised above returns true.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for the ringtone type. Each failure shows its own toast, and success passes the
     * item, the list folder and the type to SetRingtoneService.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {

                    // getRingtoneTypeName throws for any type other than the three RingtoneManager
                    // types used by the callers.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request as pending before asking for permission, so the dialog and
     * onRequestPermissionsResult can use pendingRequestArg later. When storage access is already
     * granted, the sound is set right away and the pending state is cleared.
     */
    private void ensureStorageAccess(int requestCode, int position) {
        boolean setRingtone = requestCode == RINGTONE_REQUEST_CODE;
        boolean setNotification = requestCode == NOTIFICATION_REQUEST_CODE;
        boolean setAlarm = requestCode == ALARM_REQUEST_CODE;

        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested again once the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Asks with pendingRequestCode, so the result reaches the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio246060.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining ends the request, so the pending values do not
                                        // leak into a later result.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            if (setRingtone)
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
            else if (setNotification)
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
            else if (setAlarm)
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button argument.
        // Dismissing with back or outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults, as for an interrupted request, counts as denied. The pending state is
     * cleared after every result, including the codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Keeps the pending request and, after confirmation, opens the system screen that grants
     * write-settings access to this package. onActivityResult carries the request on from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantSettingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                                startActivityForResult(grantSettingsIntent, MODIFY_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * The result code is not consulted: canWriteSettings checks the permission itself. When access
     * was granted and a request is pending, the storage step follows; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MODIFY_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    ensureStorageAccess(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a phone type of PHONE_TYPE_NONE
     * means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Names the sound type for toasts; any type other than the three throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Sends an EXPAND request for the resource arrays to Radio246060_PlaylistManager, which saves
     * the result and answers with PLAYLIST_EXPANDED or ERROR, and shows the refresh progress until
     * then.
     */
    private void loadPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246060_PlaylistManager.class);
        // The folder, mode and id match the list onCreate builds, and the list built here is
        // handed to the manager as its current playlist before the request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246060/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio246060_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246060_track_files);
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246060_track_titles);
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246060_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246060_track_types);
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED branch does not call
        // savePlaylist.
        playlistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, with this activity as context and both listeners, and
     * later only swaps the list. Then it restores the scroll position and, with a connected
     * service, runs the same one-time start-up play as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio246060));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSameAs(servicePlaylist);
                // Same rule as onServiceConnected: play only when the service is stopped, or
                // paused on another list. The flags are cleared either way.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service. Callers assign it to the playlist field first, so the
     * isEqualTo() test below compares the service's list with the new one. Does nothing when there
     * is no service or newPlaylist is null.
     */
    private void replacePlaylistInService(Playlist newPlaylist) {
        // Nothing changes in the service when it is not connected or newPlaylist is null.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Lists equal by isEqualTo need no index transfer. Otherwise the new list must be
                // the same list by isSameAs, or the service keeps what it plays and the method
                // returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. Example: the item sits at 4 in the old list and at 2
                    // in the new list, so the new list selects 2; an item not found leaves the
                    // selection unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's playback state before the service is given
                // it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise true only when the
     * cached path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A shared preferences file named by an explicit string. The scroll data instead goes to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without it the mode comes from the screen list, then from the
     * service, and SEQUENTIAL is used when neither exists. A stored name that is not a ShuffleMode
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListIndex, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION, for example with
     * an empty list). The player state and current index are added only when a playlist exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no track was requested. onCreate fills it from the AutoPlayTrack extra on a fresh
     * start, and the first auto-play attempt clears it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Shared by restoreScrollPosition and saveListIndex; created in onCreate.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up views and listeners, restores saved state, decides on auto play, then either asks
     * the playlist manager for the list or builds it from resources directly. Binding and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246060_activity_title);

        boolean fromNotification = false;
        boolean showingInfo = false;

        // Inflates the radio controls into the stub. An inflated id of View.NO_ID lets the
        // inflated root keep the id from its own layout, and the stub is hidden when inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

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
        // These four views are used without a null check, so the controls layout must contain each
        // id.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
            findViewById(id).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppId(this);

        // Restores the dialog and refresh state written by onSaveInstanceState. A restored pending
        // fetch item also counts as showing info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // The requested track is ignored when recreating, so a configuration change does not start
        // a track again.
        Intent intent = getIntent();
        if (intent != null) {
            // The service is asked to play this track after it is connected
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only auto-play on start unless part of a UI restore
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, this screen waits for its broadcast instead of
        // starting another request. The resource flags are computed only on a fresh start; after
        // recreation they come from the saved state.
        boolean usePlaylistManager = Radio246060_PlaylistManager.isLoading(this);
        if (!usePlaylistManager) {
            // True when the resource arrays hold tracks that need expanding. In that case the
            // saved file is loaded through the manager, and otherwise the list is built from
            // resources at once.
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Radio246060_track_types,
                    R.array.Radio246060_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. A recreation showing track info passes 0
                // instead.
                long maxAge = 24 * 60 * 60 * 1000; // one day
                // Unless we are being recreated
                if (showingTrackInfo || showingInfo)
                    maxAge = 0;

                Intent managerIntent = new Intent("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.action.LOAD", null,
                        this, Radio246060_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
                managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(managerIntent);
            } else {
                // The direct path: the list comes from the four resource arrays and is shown
                // immediately, with repeat OFF and the stored shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246060/radio_playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio246060_track_files,
                        R.array.Radio246060_track_titles,
                        R.array.Radio246060_track_descriptions,
                        R.array.Radio246060_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Radio246060_track_types,
                        R.array.Radio246060_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress when the manager is in the middle of an expand from an
            // earlier request.
            if (Radio246060_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the theme colour, until onToolbarSwatchReady supplies
        // another.
        applyToolbarColor(-1);
    }

    /**
     * Sets themeColor from fgColor, or from the toolbar theme's primary colour when fgColor is -1.
     * accentTint comes from the theme's secondary colour with themeColor as fallback. The play,
     * pause and stop buttons and both texts are then tinted with themeColor.
     */
    private void applyToolbarColor(int fgColor) {
        if (fgColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else
            themeColor = fgColor;
        accentTint = themeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), themeColor);
        }
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageButton = (ImageView)findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     * Both its OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            // An indeterminate progress dialog shown while track info is fetched.
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, which makes showDialog build
                // it afresh next time. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows heading, line and text of one track info section when the text is not empty.
    // Returns true when the text view was filled in.
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean show = text != null && text.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (textView != null) {
            if (show)
                textView.setText(text);
            textView.setVisibility(visibility);
        }
        return show && textView != null;
    }

    /**
     * Runs on every showDialog. For the info dialog it refills the view; for the progress dialog
     * it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fields are filled only while showingTrackInfo is set, and each section hides itself
            // when its text is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // The saved offset is applied after layout through post, and only when the
                    // description section is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // A live stream gets a stream-info fetch unless its uri equals lastBadHtml, in which
            // case empty info is shown at once. The callback Radio246060$15 receives this activity
            // and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio246060$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and HTTP fetches.
                TrackInfoTask.Callback listener = new Radio246060$16(this, item);
                // A packaged asset is read from the folder of the list, or the default folder
                // without a list. Any other item is fetched over HTTP through its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio246060/radio_playlist_16";
                        // The path joins folder and uri, and an empty or null folder leaves the
                        // uri alone. Example: folder "F" and uri "a.mp3" give "F/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio246060$17(this, item));
                        }
                    }
                    return;
                }
                HttpInfoTask httpTask = new HttpInfoTask(listener);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is closed with a message. The removal is
            // posted so it runs after the current show call.
            if (handler != null) {
                handler.post(new Radio246060$18(this));
            }
        }
    }

    /**
     * Binds the player once per start, with bindRequested covering the time before the connection
     * arrives, binds the cache service, and registers the three receivers that onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right away, so a second onStart before the connection arrives does not
        // bind again.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // The receivers are created only when absent. onStop sets them back to null, so each start
        // registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Does nothing until the service is connected and playing this list.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ads are refreshed on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the running info fetch and drops the service reference; unbinding and unregistering
     * were already done in onStop.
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
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters receivers, stops the blink and drops the cached views, so
     * onStart starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio246060_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds when a bind was only requested, too, and resets both flags so the next onStart
        // binds again.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkRunner != null)
            blinkRunner.stop();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Hands the list to the manager through setCurrentPlaylist before sending SAVE, so the manager
     * saves this exact object under SAVED_PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.action.SAVE", null, this,
                Radio246060_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Radio246060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the banner again after the superclass's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }



    /**
     * Reconciles cache records with the files on disk and, with a service, with what the service
     * is playing. The work runs off the main thread, and onPostExecute redraws the rows on the
     * main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's fields directly
         * from its worker thread.
         */
        Radio246060 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching turned off, leaveCached is false, so every available item is marked
                // unavailable and every downloaded item goes back to NONE.
                boolean leaveCached = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Only the service's current item counts when it plays this list; otherwise an
                    // empty item is used for the matches test.
                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);

                            // File and queue checks cover only items the cache service reports as
                            // ready.
                            if (activity.audioCacheService.isItemReady(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // An available item whose file is gone becomes unavailable. A
                                // DOWNLOADED item that is not yet available becomes available when
                                // its file exists and otherwise drops to NONE.
                                if (cacheItem.available) {
                                    boolean available = leaveCached &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setItemAvailable(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = leaveCached &&
                                                activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (available) {
                                            activity.audioCacheService.setItemAvailable(audioUri, true);
                                        } else
                                            activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are queued again, except
                                // live streams and items that cannot be downloaded.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This is set even for items the
                            // cache does not report as ready.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String audioUri = item.uri;
                        if (activity.audioCacheService.isItemReady(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.available) {
                                boolean available = leaveCached &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!available) {
                                    activity.audioCacheService.setItemAvailable(audioUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = leaveCached &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setItemAvailable(audioUri, true);
                                    } else
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The boxed flag tells onPostExecute whether the rows need redrawing.
            Boolean result = changed;
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the rows untouched.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists the request
     * is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also clears the remembered request, so a later menu build does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so each new message replaces the text shown instead of queueing another
     * toast; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * True only in the MEDIA_MOUNTED state, so storage mounted read-only counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Updates the controls only when the service plays this list. The title is copied only when no
     * title view is cached yet, a position of -1 shows "0:00", and while playing it schedules
     * progressRunnable one second later.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist())
            return;

        boolean nowPlayingSet = audioService.hasTrack();

        if (nowPlayingSet) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int timeMSec = audioService.getPosition();
            if (timeMSec != -1)
                setTimeText(TimeFormatter.format(timeMSec));
            else
                setTimeText("0:00");
            if (audioService.isPlaying()) {
                if (timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // Buttons follow the service's playing flag, whether or not a track is set.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Shows pause while playing and play otherwise, the two never visible together. playing is
     * forced false unless the service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares with isSameAs, not object identity, so a reloaded copy of the same list still
     * counts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True from a bindService call until onStop unbinds, which covers the time before
     * onServiceConnected.
     */
    private boolean bindRequested = false;
    /**
     * The visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick alternates the time text between visible and invisible. It is started on Paused,
     * and every stop is followed by making the text visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself on the seek bar,
     * or on the time view when there is no seek bar, and stops when playback stops or the service
     * is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
                // -1 from getPosition is passed to the seek bar unchanged, while the text shows
                // "0:00".
                int timeMSec = audioService.getPosition();
                if (timeMSec != -1) {
                    seekBar.setProgress(timeMSec);
                    String text = TimeFormatter.format(timeMSec);
                    setTimeText(text);
                } else {
                    seekBar.setProgress(timeMSec);
                    setTimeText("0:00");
                }
                // Repeat after one second
                boolean playing = audioService.isPlaying();
                if (playing)
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                int timeMSec = audioService.getPosition();
                if (timeMSec != -1) {
                    String text = TimeFormatter.format(timeMSec);
                    setTimeText(text);
                } else
                    setTimeText("0:00");
                // Repeat after one second
                boolean playing = audioService.isPlaying();
                if (playing)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the scroll position whenever the screen leaves the foreground.
        saveListIndex();
        retainedInstance = false;
    }

    /**
     * Delegates to the shared checker with the tag "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Read from the resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * audio_main must provide every id that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean retainedInstance;

    /**
     * Set when state is retained for a configuration change and cleared again by the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Set back to null when the cache service disconnects.
     */
    private TrackInfoLoader playlistLoader;
}
