/*
 * Runs a radio playlist screen: it loads or builds a playlist, lists it in a RecyclerView and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloaded
 * copies. Playlists come from Radio266295_PlaylistManager, whose LOAD, EXPAND and SAVE intents are
 * answered by local broadcasts that PlaylistManagerReceiver turns into the playlist field.
 * AudioServiceReceiver and a one-second progress runnable keep the buttons, title and elapsed time
 * in step with the player. onStart binds both services and registers the receivers, onStop undoes
 * each step, and each cache connection starts a CacheSyncTask that reconciles per-track cache
 * records.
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

public class Radio266295 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Reconciles the cache service's per-track records with the playlist and the player off the UI
   * thread, then redraws the list only when a record changed. The activity field must be set
   * before execute(), as the cache connection does. Each loop pass checks isCancelled(), so the
   * cancel(true) in onStop ends the scan early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio266295 activity;
    
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
      // Set after each setItemAvailable or setItemState call but not after a download is enqueued;
      // onPostExecute uses it to skip a needless redraw.
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both preferences are read once per run, so a change made during the scan takes effect on
        // the next sync.
        boolean cacheKept = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // isPlaying here means the service holds this activity's playlist, not that audio is
          // sounding; the actual playing or paused check is made later against the service itself.
          boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentAudioItem = isPlaying ?
              activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentTrack = audioItem.matches(currentAudioItem);
              // Only items the cache service reports as ready get their CacheItem inspected; other
              // items are touched only by the current-track state written further down.
              if (activity.cacheService.isItemReady(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // Items marked available whose file is gone become unavailable.
                if (cacheItem.available) {
                  // Example: with cache keeping switched off, or with the file at
                  // getCachedPath(fileName) deleted, an available item becomes unavailable; with
                  // caching kept and the file present nothing changes.
                  if (!(cacheKept && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded items are marked available, or cleared if the file is gone.
                  if (cacheKept && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    // A finished download becomes available when its file exists and caching is
                    // kept; otherwise its record drops back to NONE. Either way changed is set at
                    // the end of this branch.
                    activity.cacheService.setItemAvailable(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState cacheItemState = cacheItem.state;
                // Auto-download pushes only queued items that are downloadable and not live
                // streams; a queued live stream stays queued.
                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                  boolean isCacheable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                  if (isCacheable) {
                    activity.cacheService.enqueueDownload(audioItem.uri);
                  }
                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                    cacheItemState == CacheItem.CacheState.STREAMING) {
                  // A row still flagged as playing or streaming that is not the service's current
                  // item in this playlist is reset to STOPPED, so stale live flags left by an
                  // earlier track are cleared.
                  if (!isPlaying || !isCurrentTrack) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // This check sits outside the isItemReady branch, so the current track's state is
              // written even when the cache had no ready record for it. A service that is neither
              // playing nor paused leaves the state as it was.
              if (isPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only file availability is reconciled; playback flags are
          // left untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.isItemReady(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // Items marked available whose file is gone become unavailable.
                if (cacheItem.available) {
                  if (!(cacheKept && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded items are marked available, or cleared if the file is gone.
                  if (cacheKept && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemAvailable(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Values sent to SetRingtoneService as the ringtone type and passed to ringtoneTypeLabel. Alarm
   * is 4, not 3, so the context-menu group ids are mapped onto these in checkWritePermission and
   * onRequestPermissionsResult.
   */
  private final static int RINGTONE_TYPE_RINGTONE = 1;
  private final static int RINGTONE_TYPE_NOTIFICATION = 2;
  private final static int RINGTONE_TYPE_ALARM = 4;

  /**
   * Context-menu group ids: each entry carries one of these as its group and the playlist index as
   * its item id, and onContextItemSelected dispatches on the group. The first three also serve as
   * request codes in the ringtone permission flow.
   */
  private final static int GROUP_SET_RINGTONE = 1;
  private final static int GROUP_SET_NOTIFICATION_SOUND = 2;
  private final static int GROUP_SET_ALARM_SOUND = 3;
  private final static int GROUP_SHARE = 4;
  private final static int GROUP_TRACK_INFO = 6;
  private final static int GROUP_DOWNLOAD = 11;
  private final static int GROUP_DOWNLOAD_ALLOW_STREAM = 12;
  private final static int GROUP_DOWNLOAD_CANCEL = 13;
  private final static int GROUP_PLAY = 14;
  private final static int GROUP_PLAY_ALL = 15;
  private final static int GROUP_PAUSE = 16;
  private final static int GROUP_STOP = 17;
  private final static int GROUP_MARK_AS_NOT_PLAYED = 18;
  private final static int GROUP_DELETE_FROM_CACHE = 19;

  /**
   * Builds the event name by lowercasing the fixed title, so it returns "radio_event".
   */
  private static String getEventName() {
    String activityTitle = "Radio";
    return activityTitle.toLowerCase() + "_event";
  }

  /**
   * Formats an item as its title, an optional parenthesised list of album, artist and year, then
   * its URI, all wrapped in the listening_to string. Example: title "Song", album "A", no artist,
   * year "1999", URI "u" gives "Song (A, 1999) u". Without a title only the URI is used, and with
   * neither the string is formatted around an empty text.
   */
  private String buildTrackText(AudioItem audioItem) {
    String text = "";
    
    if (audioItem != null) {
      String title = audioItem.title;
    	if (title != null && title.length() > 0) {
    		String album = audioItem.album;
    		String artist = audioItem.artist;
    		String year = audioItem.year;
  	    boolean albumExists = (album != null && album.length() > 0);
  	    boolean artistExists = (artist != null && artist.length() > 0);
  	    boolean yearExists = (year != null && year.length() > 0);
  	    if (albumExists || artistExists || yearExists) {
  	      title += " (";

  	      if (albumExists) {
  	        title += album;
  	        if (artistExists) {
  	        	title += ", " + artist;
  	        }
  	        if (yearExists) {
  	          title += ", " + year;
  	        }
  	      } else if (artistExists) {
          	title += artist;
          	if (yearExists) {
          		title += ", " + year;
  	        }
  	      } else if (yearExists) {
        		title += year;
  	      }

  	      title += ")";
  	    }

        if (audioItem.hasUri()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += audioItem.uri;
        }

        text = title;
    	} else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    
    return getString(R.string.listening_to, text);
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

	private static boolean enabled = true;
  private static MivorioActivity.ReachabilityChecker helper = new MivorioActivity.ReachabilityChecker();

  /**
   * File name the playlist manager saves to and loads from; LOAD, EXPAND, SAVE and the reload
   * PendingIntent built for downloads all use it.
   */
  private final static String SAVED_PLAYLIST_FILENAME = "Radio266295_playlist.json";

  /**
   * Keys in the activity's own preferences written by savePlaylistState; in this class only the
   * list index is read back, by restoreScrollPosition.
   */
  private final static String SAVED_PLAYER_STATE_TAG = "playerState";
  private final static String SAVED_TRACK_INDEX_TAG = "currentTrack";
  private final static String SAVED_LIST_INDEX_TAG = "listIndex";

  /**
   * Shared preference file holding the shuffle and repeat mode names, written with commit() by
   * setPlaylistMode and setRepeatMode.
   */
  private final static String AUDIO_PREFS_NAME = "com.mivorio.dev516441.app867202.AudioActivity";
  private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate, each paired with the
   * field of the same role.
   */
  private final static String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
  private final static String LAST_BAD7_HTML_STATE = "LastBad7Html";
  private final static String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
  private final static String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
  private final static String TRACK_INFO_SCROLLY_STATE = "TrackInfoScrollY";
  private final static String STATUS_TEXT_STATE = "StatusText";

  private final static String START_PROGRESS_PENDING_STATE = "StartProgressWhenActionReady";
  private final static String HAS_REFRESH_OPTION_STATE = "NeedRefreshAction";
  private final static String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";

  private final static String PLAYER_TYPE_EXTRA = "com.mivorio.dev516441.app867202.extra.PLAYER_TYPE";
  private final static String TRACK_INDEX_EXTRA = "com.mivorio.dev516441.app867202.extra.TRACK_INDEX";
  private final static int PLAYER_DEFAULT = 3;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Last text given to the title view; it survives recreation through STATUS_TEXT_STATE and lets
   * the receivers tell whether the title already shows the no-track text.
   */
  private String statusText;
  private PlayerType playbackMode = PlayerType.STREAM;
  private int currentColor = 0xDFFFFFFF;
  private int textColor = 0xDFFFFFFF;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * serviceBound holds between onServiceConnected and unbinding; serviceStarting marks a
   * bindService call still waiting for its connection, so onStart and playTrack do not bind twice
   * and onStop still unbinds a pending bind.
   */
  private boolean serviceBound = false;
  /**
   * Set right after bindService in onStart, before the connection arrives, so onStop unbinds even
   * a pending cache bind.
   */
  private boolean cacheBound;
  private boolean serviceStarting = false;
  /**
   * playlistExpandable means the resource arrays hold tracks that the playlist manager must
   * expand; it also decides whether onStop saves the playlist and onRestart refreshes ads.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayPending starts track 0 once both the playlist and the service are present, while
   * autoPlayTrack, when 0 or more, starts that index instead. Both are one-shot and are cleared
   * after the first attempt whether or not playback started.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareIconEnabled = true;

  /**
   * Whether the options menu keeps its refresh entry; saved across recreation.
   */
  private boolean refreshAvailable;

  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * The activity's playlist. It may be replaced by the manager's loaded list, or by the service's
   * own instance when both describe the same list, so anything holding a reference must re-read it
   * after those events.
   */
  private Playlist playlist;
  private int autoPlayTrack = -1;

  int accentColor = -1;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Current phase of the paused-time blink, flipped on each BlinkTimer tick.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private CacheSyncTask cacheSyncTask;

  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-progress request made before the options menu exists; onCreateOptionsMenu
   * replays it, and it is saved across recreation.
   */
  private boolean startProgressOnReady;
  private View trackInfoView;
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll of the track-info dialog, captured on save and reapplied after the dialog has
   * laid out.
   */
  int trackInfoScrollY;

  /**
   * Compared with a stream URI in hasNewHtml to decide whether stream info must be fetched again.
   */
  volatile String lastHtml;
  /**
   * Item whose info is being fetched; while non-null it is saved in the bundle and makes onCreate
   * treat the info dialog as pending.
   */
  AudioItem gettingTrackItem;
  private int displayRotation = -1;

  /**
   * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
   * behind it.
   */
  private Toast toast = null;
  private final Handler handler = new Handler();

  /**
   * Ringtone request carried across the settings screen and permission prompts: pendingRequestCode
   * holds the context-menu group (1 to 3) and pendingRequestType the playlist index. Both return
   * to -1 when the flow finishes or is abandoned.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick shows the view when blinkVisible is true and hides it otherwise, then flips the
      // flag, so consecutive ticks alternate; stopBlinking forces the view visible again.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Fixed feature switches of this activity.
  private static boolean isSeekable() {
    return false;
  }

  private static boolean showsElapsedTime() {
    return true;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Shared by the position broadcast and progressRunnable so both render time the same way.
   */
  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * The view is looked up on first use and cached; a layout without it turns the call into a
   * no-op.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the saved state and the receivers'
   * no-track checks still see it; a null trackTitleView forces a fresh lookup here.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Maps a RINGTONE_TYPE_* value to its label; the alarm label is the starting value and the alarm
   * case keeps it. Any other value throws IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int ringtoneType) {
    int labelId = R.string.alarm_sound;

    switch (ringtoneType) {
      case RINGTONE_TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;

      case RINGTONE_TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;

      case RINGTONE_TYPE_ALARM:
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
    }
    
    return getString(labelId);
  }

  /**
   * Creates the adapter on the first call or hands the current playlist to the existing one,
   * restores the saved scroll, then performs any pending auto-play. Auto-play needs both the
   * playlist and the service, so it runs from here or from the service connection, whichever
   * supplies the second of them.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio266295);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 starts; if
      // the service is busy with this same list, nothing starts, yet autoPlayTrack is still
      // cleared so a later refresh cannot replay it.
      if (autoPlayTrack >= 0) {
        boolean playlistToPlayIsNotServicePlaylist =
            !playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads isStopped() || (isPaused() && different list). A
        // stopped service always starts the track; a paused one starts it only when it holds
        // another playlist.
        if (audioService.isStopped() || audioService.isPaused() &&
            (playlistToPlayIsNotServicePlaylist)) {
          playTrack(autoPlayTrack);
        }
        
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean playlistIsNotServicePlaylist = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() &&
            (playlistIsNotServicePlaylist)) {
          playTrack(0);
        }
      } else {
        // With no auto-play request there is nothing to clear, so the flags stay as they are.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Precedence: the mode saved in preferences, then the playlist's own mode, then the service's,
   * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    String savedMode = getPrefs().getString(PLAYLIST_MODE_KEY, null);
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

  private SharedPreferences getPrefs() {
    return getSharedPreferences(AUDIO_PREFS_NAME, 0);
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which may be the
   * same object, then stores its name with commit(), which writes synchronously. The toast shows
   * only for a non-empty confirmation, so menu callers pass null to stay silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String confirmation) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PLAYLIST_MODE_KEY, mode.name());
        edit.commit();
      }
    }
    if (confirmation != null && confirmation.length() > 0) {
      showToast(confirmation);
    }
  }

  /**
   * Scrolls to the index savePlaylistState stored, or to 0 when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt(SAVED_LIST_INDEX_TAG, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
   * fully visible, which is stored as 0. Nothing is saved before the layout manager exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleTrackIndex == -1) {
        firstVisibleTrackIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt(SAVED_LIST_INDEX_TAG, firstVisibleTrackIndex);
          if (playlist != null) {
            edit.putString(SAVED_PLAYER_STATE_TAG, playlist.playerState.name());
            edit.putInt(SAVED_TRACK_INDEX_TAG, playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * The view is forced visible because the blink may have stopped in its hidden phase; both the
   * timer and the view must exist for anything to happen.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Zeroes the seek bar and shows 0:00; used when playback stops.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * A telephony manager reporting PHONE_TYPE_NONE marks a device without a phone radio; a null
   * manager is treated as having one. The result hides the ringtone menu entry and blocks setting
   * a phone ringtone.
   */
  private boolean isPhoneAvailable() {
    boolean phoneAvailable = true;
    
    TelephonyManager phoneService =
        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (phoneService != null &&
        (phoneService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      phoneAvailable = false;
    }
    
    return phoneAvailable;
  }

 /**
  * True when the service holds this activity's playlist, whether or not it is playing; previous,
  * next and the receivers use it to choose between commanding the service and acting locally.
  */
 private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Needs a bound cache service and a non-empty name, then checks that the file exists at the
   * cache's path for that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getCachedPath(fileName)).exists();
  }

  /**
   * First step of the ringtone flow when system settings cannot be written: stores the request and
   * asks to open the write-settings screen. OK launches it with request code 50, which
   * onActivityResult resumes; Cancel, back or any other button clears the stored request.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
    this.pendingRequestCode = ringtoneType;
    this.pendingRequestType = itemIndex;

    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Radio266295.this.pendingRequestCode = -1;
            Radio266295.this.pendingRequestType = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
            startActivityForResult(intent, 50);
            break;

          default:
            Radio266295.this.pendingRequestCode = -1;
            Radio266295.this.pendingRequestType = -1;
            break;
        }
      }
    };

    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        Radio266295.this.pendingRequestCode = -1;
        Radio266295.this.pendingRequestType = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  /**
   * Second step: with storage already writable the ringtone is set at once; otherwise the runtime
   * permission is requested with the group id as request code, after a rationale dialog when the
   * system says one is due. The grant lands in onRequestPermissionsResult, which reads the index
   * back from pendingRequestType.
   */
  private void checkWritePermission(int ringtoneType, int itemIndex) {
    this.pendingRequestCode = ringtoneType;
    this.pendingRequestType = itemIndex;

    int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio266295.this.pendingRequestCode = -1;
                Radio266295.this.pendingRequestType = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio266295.this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio266295.this.pendingRequestCode);
                break;

              default:
                Radio266295.this.pendingRequestCode = -1;
                Radio266295.this.pendingRequestType = -1;
                break;
            }
          }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Radio266295.this.pendingRequestCode = -1;
            Radio266295.this.pendingRequestType = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // Group ids map to ringtone types 1 to 1, 2 to 2 and 3 to 4; for example an alarm request
      // (group 3) calls setRingtone with RINGTONE_TYPE_ALARM, which is 4.
      switch (ringtoneType) {
        case 1:
          setRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(itemIndex, RINGTONE_TYPE_ALARM);
          break;
      }

      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
    }
  }

  /**
   * Last step: checks storage, the index, the item type and telephony, then hands the item, its
   * playlist folder and the ringtone type to SetRingtoneService. Each failure shows a long toast,
   * naming the ringtone kind where the message takes one; results come back as broadcasts to
   * SetRingtoneReceiver.
   */
  private void setRingtone(int itemIndex, int ringtoneType) {
    boolean externalStorageMounted = isExternalStorageMounted();
    if (!externalStorageMounted) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            boolean phoneAvailable = isPhoneAvailable();
            // Only the phone ringtone needs telephony; notification and alarm sounds proceed on
            // devices without a phone.
            if (!phoneAvailable && ringtoneType == RINGTONE_TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
              ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(ringtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; back or a
   * touch outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, handler)
        .setNegativeButton(android.R.string.cancel, handler)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Null or empty messages are ignored.
   */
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

  /**
   * The pause button shows only while the service plays this activity's playlist; a service
   * playing another list leaves the play button visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      int playVisibility = isPlayingCurrent ? View.GONE : View.VISIBLE;
      playButton.setVisibility(playVisibility);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      int pauseVisibility = isPlayingCurrent ? View.VISIBLE : View.GONE;
      pauseButton.setVisibility(pauseVisibility);
    }
  }
  
  /**
   * Expands the refresh item's action view to show progress; if the options menu does not exist
   * yet the request is kept in startProgressOnReady for onCreateOptionsMenu to replay.
   */
  private void showRefreshAction() {
    boolean savePendingAnimationRequest = true;
    
    if (refreshMenuItem != null) {
      savePendingAnimationRequest = false;
      
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    
    this.startProgressOnReady = savePendingAnimationRequest;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    
    this.startProgressOnReady = false;
  }

  /**
   * Refreshes title, elapsed time and play/pause state from the service, but only when it holds
   * this activity's playlist. The title is rewritten only when trackTitleView was cleared, which
   * playTrack and onStop do to force fresh now-playing text. While playing it schedules
   * progressRunnable, which then reschedules itself every second.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int position = audioService.getPosition();
        // A position of -1 means none is known and is shown as 0:00.
        String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
        setTimeText(time);

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private int swatchColor;

  /**
   * -1 marks a missing swatch color: a missing vibrant color leaves the control bar background as
   * it was, and a missing light vibrant color makes applyToolbarColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
    if (vibrantColor != -1) {
      this.swatchColor = vibrantColor;

      LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (topLayout != null) {
        topLayout.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarColors(lightVibrantColor);
  }

  /**
   * Chooses the tint: a given color is used as is, -1 takes the toolbar theme's primary color, and
   * with no toolbar theme the previous currentColor stays. The play, pause and stop icons and the
   * title and time texts all take currentColor, while textColor is derived from the theme's
   * secondary color.
   */
  private void applyToolbarColors(int newColor) {
    if (newColor == -1) {
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
      }
    } else {
      currentColor = newColor;
    }

    textColor = currentColor;
    int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      textColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), currentColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(currentColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(currentColor);
    }

    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Publishes the playlist through the manager's static current-playlist slot before starting the
   * SAVE intent, since the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.action.SAVE",
        null, this, Radio266295_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    Radio266295_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * True only for a non-null value that differs from lastHtml; null or a repeat of the last value
   * gives false.
   */
  private boolean hasNewHtml(String html) {
    boolean hasNewHtml = false;
    if (html != null && !html.equals(lastHtml)) {
      hasNewHtml = true;
    }
    return hasNewHtml;
  }

  /**
   * Fills the fields shown by the info dialog. With stream info other than ShoutcastInfo.empty()
   * the song title follows after a blank line, e.g. title "Station" and song "Tune" give
   * "Station", two line separators, "Tune", and the stream text lists status, listeners, peak,
   * maximum and bitrate one per line. Artist, album and year are always cleared.
   */
  private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
    String text;
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String description = shoutcastInfo.getSongTitle();
      String lineEnd = System.getProperty("line.separator");
      trackTitle = (description.length() > 0) ?
          audioItem.title + lineEnd + lineEnd + description : audioItem.title;

      // A non-zero online value reads as online, zero as offline.
      int status = shoutcastInfo.online != 0 ? R.string.metadata_status_online :
          R.string.metadata_status_offline;
      text = getString(status) + lineEnd;
      text += getString(R.string.metadata_current_listeners,
          shoutcastInfo.currentListeners,
          shoutcastInfo.uniqueListeners) + lineEnd;
      text += getString(R.string.metadata_peak_listeners,
          shoutcastInfo.peakListeners) + lineEnd;
      text += getString(R.string.metadata_max_listeners,
          shoutcastInfo.maxListeners) + lineEnd;
      text += getString(R.string.metadata_bitrate,
          shoutcastInfo.bitrate);
    } else {
      trackTitle = audioItem.title;
      text = "";
    }

    trackShoutcast = text;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = audioItem.description;
  }

  /**
   * Ends a fetch: clears the task and pending item at once, then on the main handler dismisses the
   * progress dialog, stores the info, resets the scroll and shows the info dialog. The handler was
   * created on the main thread, so posting keeps the dialog work there even when a task callback
   * calls this.
   */
  void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            setTrackInfo(audioItem, shoutcastInfo);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            hasNewHtml(audioItem.uri);
          }
        });
    }
  }

  TrackInfoTask trackInfoTask;

  /**
   * Points the playlist at the index, then, when the adapter has an item there and the service is
   * known, gives the service the playlist and starts a play intent carrying the index. If the
   * service is not bound the same intent is used to bind; otherwise the UI is refreshed at once.
   * recyclerView must already exist, as onCreate ensures.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(itemIndex) : null;
    if (item == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = PLAYER_DEFAULT;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra(TRACK_INDEX_EXTRA, itemIndex);
    startService(intent);

    // Clearing the cached title view makes updatePlaybackUi write the new now-playing text.
    trackTitleView = null;

    if (!serviceBound) {
      serviceStarting = true;
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    } else {
      updatePlaybackUi();
    }
  }

  /**
   * Aligns a freshly loaded playlist with what the service plays before handing it over. Unless
   * the service's list already equals the activity's playlist, a service list describing another
   * playlist ends the sync; otherwise the target's current index follows the service's current
   * item, found by the service's own index, then by item, then by URI. The playback state is
   * copied, and with no service playlist the target is handed over directly.
   */
  private void syncServicePlaylist(Playlist targetPlaylist) {
    if (audioService != null && targetPlaylist != null) {
      Playlist sourcePlaylist = audioService.getPlaylist();
      if (sourcePlaylist != null) {
        Playlist.prepare();
        boolean isAlreadyServicePlaylist = sourcePlaylist.isEqualTo(playlist);
        if (!isAlreadyServicePlaylist) {
          if (!sourcePlaylist.isSameAs(targetPlaylist)) {
            return;
          }

          // Example: the service list sits at index 4 but its current item is the target's row 6;
          // areSame fails, indexOf finds 6 and the target moves there. An index still at -1 is
          // ignored by the isValidIndex check.
          int sourceIndex = sourcePlaylist.getCurrentIndex();
          if (sourceIndex == -1 ||
              !AudioItem.areSame(sourcePlaylist.getItem(sourceIndex),
              audioService.getCurrentItem())) {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null) {
              sourceIndex = targetPlaylist.indexOf(nowPlayingItem);
              if (sourceIndex == -1) {
                sourceIndex = targetPlaylist.indexOfUri(nowPlayingItem.uri);
              }
            } else {
              sourceIndex = -1;
            }
          }

          if (targetPlaylist.isValidIndex(sourceIndex)) {
            targetPlaylist.setCurrentIndex(sourceIndex);
          }
        }
        targetPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(targetPlaylist);
      audioService.playerType = PLAYER_DEFAULT;
    }
  }

  /**
   * On connection the service is adopted, the UI refreshed, and blinking resumed when this list is
   * paused. A service without tracks gets this playlist; a service already holding the same list
   * lends its instance, so both sides share one Playlist object. Any pending auto-play then runs,
   * as refreshPlaylistAdapter would if the playlist arrived later.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      showsElapsedTime();
      updatePlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_DEFAULT;
          audioService.setAutoPlay(isCachingEnabled());
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = PLAYER_DEFAULT;
          audioService.setAutoPlay(isCachingEnabled());
          isCachingEnabled();

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        isCachingEnabled();
        // Auto-play may start only on a stopped service or on a paused one holding a different
        // list; a service in any other state is left as it is.
        boolean mayAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Adopts the cache service, points it at its data files and starts a CacheSyncTask; the task
   * reads cacheService, which is set only from this point on.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;

      cacheService.switchFile("audio_cache.dat");
      cacheService.requestLoad("Radio266295_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio266295.this;
      cacheSyncTask.execute();
      isCachingEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      playbackTask = null;
      isCachingEnabled();
    }
  };

  private TrackInfoLoader playbackTask;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCachingEnabled();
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
   * Turns playlist manager broadcasts into state. LOADED and EXPANDED adopt the manager's current
   * playlist with this screen's repeat and shuffle modes, sync it with the service and redraw;
   * NOT_LOADED falls back to expanding from resources; EXPANDED and an ERROR_EXPANDING status stop
   * the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override 
    public void onReceive(Context context, Intent intent)
    { 
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service with the
        // previous list; a service with no playlist counts as holding it.
        boolean playlistIsServicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || 
            audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio266295_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          // A loaded playlist is saved straight back; the expanded branch skips this because the
          // EXPAND request asked the manager to save after expanding.
          savePlaylist();

          if (playlistIsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_DEFAULT;
          }

          isSeekable();
          showsElapsedTime();
          updatePlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isCachingEnabled();
        }
      } else if ("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        requestPlaylistLoad();
      } else if ("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playlistIsServicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || 
            audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio266295_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          if (playlistIsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_DEFAULT;
          }
          isCachingEnabled();
        }

        hideRefreshAction();
      } else if ("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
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

  /**
   * Applies player broadcasts to the controls. Every broadcast is dropped while the service holds
   * another playlist, so this screen does not show another list's progress; after a state change
   * the list redraws so rows can show the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!isPlayingCurrentPlaylist()) {
          return;
        }

        if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
          int playerType = intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

          // The STATE extra must name a PlaybackState constant, since valueOf throws for any other
          // name.
          switch (AudioService.PlaybackState.valueOf(state)) {
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();

              // The title is blanked on stop unless it already shows the no-track text, which then
              // stays.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;

            case Playing:
              isSeekable();
              showsElapsedTime();
              updatePlaybackUi();

              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;

            default:
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
          // Progress comes in the SEEK_POSITION extra, 0 when absent; without a seek bar only the
          // time text is updated.
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          } else {
            showsElapsedTime();
            int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
            setTimeText(formatTime(position));
          }
        } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          showsNowPlayingText();
          String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. While the service is stopped, other text is
          // replaced by a blank when the current title is anything but the no-track string, and
          // shown when it is that string.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else {
            if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }

          setTrackTitle(text);
        } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
          String errorMessage =
              intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
    }
  }

  /**
   * Polls the service position once a second while it plays, posting itself to the seek bar or,
   * without one, to the time view. It stops rescheduling once the service is not playing, so later
   * playback restarts it through updatePlaybackUi.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar == null) {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else {
          showsElapsedTime();
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(formatTime(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays: a playlist built
   * from an expander carrying the folder, the modes and this class name as id is published first,
   * then EXPAND sends the four array ids and the save file, with saving after expansion on.
   * Progress shows until an EXPANDED or expansion-error broadcast hides it.
   */
  private void requestPlaylistLoad() {
    Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio266295_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio266295/radio_playlist_3";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio266295_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio266295_track_files);
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio266295_track_titles);
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio266295_track_descriptions);
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio266295_track_types);
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission; if the permission is now granted and a request is stored, the
   * flow continues with the storage check, otherwise the stored request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        boolean canWriteSettings = canWriteSettings();
        if (!canWriteSettings) {
          pendingRequestCode = -1;
          pendingRequestType = -1;
        } else {
          if (pendingRequestCode != -1 && pendingRequestType != -1) {
            checkWritePermission(pendingRequestCode, pendingRequestType);
          }
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Request codes 1 to 3 are the ringtone groups passed to requestPermissions; a grant sets the
   * stored index as ringtone, notification or alarm sound (types 1, 2 and 4). The stored request
   * is cleared for every code, including ones passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestType, RINGTONE_TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestType, RINGTONE_TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestType, RINGTONE_TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * Builds the controls, restores saved fields, derives auto-play from the launch intent, and
   * starts or reuses playlist loading. Expandable playlists arrive later through
   * PlaylistManagerReceiver; only a playlist without expandable tracks is built here directly.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio266295_activity_title);

    ViewStub radioStub =  (ViewStub)findViewById(R.id.music_controls);
    if (radioStub != null) {
      radioStub.setLayoutResource(R.layout.radio_controls);
      radioStub.setInflatedId(ViewStub.NO_ID);

      if (radioStub.inflate() == null) {
        radioStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // These four ids are used without a null check, so the inflated controls layout must contain
    // all of them.
    for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
      findViewById(id).setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAppId(this);
    }

    boolean showTrackInfo = false;

    // Saved fields are read back only on recreation; a fresh start keeps the defaults.
    boolean initializedState = (savedInstanceState != null);
    if (initializedState) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
      lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_STATE);
      gettingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
      if (gettingTrackItem != null) {
        showTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
      trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_STATE, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_PENDING_STATE);
      refreshAvailable = savedInstanceState.getBoolean(HAS_REFRESH_OPTION_STATE);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh start, and auto-play of track 0 applies only to
      // fresh starts that did not come from the notification.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = (savedInstanceState == null && !fromNotification);

    // When the manager is already loading, no new request is sent; the flags are recomputed on a
    // fresh start and progress shows if an expansion is running.
    boolean loadingPlaylist = Radio266295_PlaylistManager.isLoading(this);
    if (loadingPlaylist == false) {
      playlistExpandable = Playlist.hasResourceTracks(this,
          R.array.Radio266295_track_types, R.array.Radio266295_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;

        // Maximum age of the saved playlist: 1 × 24 × 3600 × 1000 = 86,400,000 ms, one day, which
        // fits in an int before widening to long. It becomes 0 when the info dialog was showing or
        // its fetch was pending.
        long timeout = 1 * 24 * 3600 * 1000;
        boolean cachedDialogShowing = showTrackInfo;
        if (showingTrackInfo || cachedDialogShowing) {
          timeout = 0;
        }

        Intent loadIntent = new Intent(
            "com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.action.LOAD", null,
            this, Radio266295_PlaylistManager.class);
        String loadFilename = SAVED_PLAYLIST_FILENAME;
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", loadFilename);
        loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
            timeout);
        startService(loadIntent);
      } else {
        // Without expandable tracks the playlist is built synchronously from the four resource
        // arrays, so the list shows without a manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio266295/radio_playlist_3";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Radio266295_track_files,
            R.array.Radio266295_track_titles,
            R.array.Radio266295_track_descriptions,
            R.array.Radio266295_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasResourceTracks(this,
            R.array.Radio266295_track_types, R.array.Radio266295_track_files);
        refreshAvailable = playlistExpandable;
      }

      if (Radio266295_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      int rotation = display.getRotation();
      displayRotation = rotation;
    }

    applyToolbarColors(-1);
  }

  /**
   * Marks that a configuration change is retaining the instance; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Managed dialogs: the Activity keeps what this returns per id until removeDialog, so the info
   * layout is inflated once and refilled in onPrepareDialog on each show. Dismissing the info
   * dialog clears showingTrackInfo; cancelling the progress dialog cancels the running fetch and
   * discards the progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case DIALOG_TRACK_INFO: {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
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

      return dialog;
    }

    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progDialog = new ProgressDialog(this);
      progDialog.setMessage(getString(R.string.getting_track_info));
      progDialog.setIndeterminate(true);
      progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

      return progDialog;

    default:
    	return super.onCreateDialog(id);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch with interruption and drops the service reference before the
   * base class tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Mirrors the keys onCreate reads. The scroll offset is taken from the live dialog only while it
   * is showing; otherwise the key is absent and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (gettingTrackItem != null) {
      state.putParcelable(GETTING_TRACK_INFO_STATE, gettingTrackItem);
    }
    state.putString(LAST_BAD7_HTML_STATE, lastHtml);

    state.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt(TRACK_INFO_SCROLLY_STATE, trackInfoScrollY);
      }
    }
    state.putString(TRACK_INFO_TITLE_STATE, trackTitle);
    state.putString(TRACK_INFO_ALBUM_STATE, trackAlbum);
    state.putString(TRACK_INFO_ARTIST_STATE, trackArtist);
    state.putString(TRACK_INFO_YEAR_STATE, trackYear);
    state.putString(TRACK_INFO_SHOUTCAST_STATE, trackShoutcast);
    state.putString(TRACK_INFO_DESCRIPTION_STATE, trackDescription);

    state.putBoolean(START_PROGRESS_PENDING_STATE, startProgressOnReady);
    state.putBoolean(HAS_REFRESH_OPTION_STATE, refreshAvailable);
    state.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);

    state.putString(STATUS_TEXT_STATE, statusText);
  }

  /**
   * Binds the audio service unless bound or a bind is pending, binds the cache service, and
   * registers the three local receivers only when not already registered; onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    this.playbackMode = PodcastPreferences.getPlayerType(this);
    
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;

      Intent audioIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this,
          AudioService.class);
      audioIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_DEFAULT);
      bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // cacheBound is set at bind time, so onStop unbinds even when the connection never arrived.
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      cacheBound = true;
    }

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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, unregisters the receivers, stops the blink and forgets cached views so the next
   * start looks them up afresh.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio266295_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (serviceBound || serviceStarting) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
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

    if (blinkTask != null) {
      blinkTask.stop();
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * Stores the scroll position and player state each time the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * For the progress dialog, starts the fetch matching the item: stream info for a live stream
   * with a new URI, asset info from the playlist folder for assets, HTTP info otherwise; a live
   * stream whose URI equals lastHtml shows the info dialog at once with empty stream info. For the
   * info dialog, each optional section is shown with its heading and rule only when its text is
   * non-empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem audioItem = gettingTrackItem;
        if (audioItem != null) {
          boolean isStream = audioItem.type.isLiveStream();
          if (isStream) {
            boolean hasNewHtml = hasNewHtml(audioItem.uri);
            if (hasNewHtml) {
              gettingTrackItem = audioItem;
              StreamInfoTask streamInfoTask =
                new StreamInfoTask(new Radio266295$15(this, audioItem));
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(audioItem.uri);
            } else {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          } else {
              gettingTrackItem = audioItem;
              TrackInfoTask.Callback infoListener = new Radio266295$16(this, audioItem);
              if (audioItem.isAsset()) {
                AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                trackInfoTask = infoTask;

                try {
                  String fileName = audioItem.uri;
                  String folder = playlist != null ? playlist.folder : "Radio266295/radio_playlist_3";
                  // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                  // folder opens the uri alone.
                  if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                  }
                  // openFd throws IOException for a missing asset or one stored compressed, which
                  // lands in the catch below.
                  AssetFileDescriptor assetFD = getAssets().openFd(fileName);
                  infoTask.execute(assetFD);
                } catch (IOException e) {
                  e.printStackTrace();

                  trackInfoTask = null;
                  gettingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Radio266295$17(this, audioItem));
                  }
                }
              } else {
                HttpInfoTask infoTask = new HttpInfoTask(infoListener);
                trackInfoTask = infoTask;

                infoTask.execute(audioItem.uri);
              }
          }
        } else {
          if (handler != null) {
            handler.post(new Radio266295$18(this));
          }
        }
        break;
      }
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // A null or empty title falls back to the track_has_no_title string, so the title row
            // is always filled.
            String title = (trackTitle != null && trackTitle.length() > 0) ?
                trackTitle : getString(R.string.track_has_no_title);
            titleTextView.setText(title);
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View ruler = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          ruler = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          ruler = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          ruler = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          ruler = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackDescription);
              textView.setVisibility(View.VISIBLE);

              // The scroll is restored only inside the description section and is posted so it
              // runs after the text has been laid out.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (ruler != null) {
              ruler.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  /**
   * Dispatches the control buttons. Play hands the playlist to the service and plays its current
   * index, 0 with no playlist; pause and stop go to the service whatever list it holds; previous
   * and next drive the service only when it plays this list and otherwise just move the list's
   * cursor and redraw.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      case R.id.play: {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_DEFAULT;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
          intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_DEFAULT);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }

      case R.id.pause: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      case R.id.prev: {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
        break;
      }

      case R.id.next: {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
        break;
      }

      case R.id.indicator_shuffle: {
        // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode with getPlaylistMode's
        // precedence.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }

        break;
      }

      case R.id.indicator_repeat: {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
        // there is no playlist.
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
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist and stores its name with commit(); the toast
   * shows only for a non-empty confirmation.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {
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
        edit.putString(REPEAT_MODE_KEY, repeatMode.name());
        edit.commit();
      }
    }

    if (confirmation != null && confirmation.length() > 0) {
      showToast(confirmation);
    }
  }

  /**
   * A row tap plays that row; negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The item id carries the playlist index and the group id the action, as set up in
   * onCreateContextMenu; for example row 5's alarm entry has group 3 and id 5. An id of -1 and
   * unknown groups go to super, and each handled group returns true even when its action was
   * skipped.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case GROUP_SET_RINGTONE:
        if (!ringtoneEnabled) {
          break;
        }
        
        // Without write-settings access the flow first goes through the settings screen; otherwise
        // it goes straight to the storage permission check.
        if (canWriteSettings()) {
          checkWritePermission(GROUP_SET_RINGTONE, itemIndex);
        } else {
          requestWriteSettingsPermission(GROUP_SET_RINGTONE, itemIndex);
        }
        break;

      case GROUP_SET_NOTIFICATION_SOUND:
        if (!notificationEnabled) {
          break;
        }

        if (canWriteSettings()) {
          checkWritePermission(GROUP_SET_NOTIFICATION_SOUND, itemIndex);
        } else {
          requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, itemIndex);
        }
        break;

      case GROUP_SET_ALARM_SOUND:
        if (!alarmEnabled) {
          break;
        }

        if (canWriteSettings()) {
          checkWritePermission(GROUP_SET_ALARM_SOUND, itemIndex);
        } else {
          requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, itemIndex);
        }
        break;

      case GROUP_SHARE: {
        if (!shareEnabled) {
          break;
        }

        Intent intent = null;

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            String text = buildTrackText(audioItem);
            if (text.length() == 0) {
              String radioTitle = AppInfo.getAppName(this, accentColor);
              text = getString(R.string.listening_to, radioTitle);
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null) {
          startActivity(intent);
        }
        break;
      }

      case GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            // The item must be stored before showDialog, because onPrepareDialog reads
            // gettingTrackItem to start the fetch.
            gettingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case GROUP_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            boolean isCacheable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
            if (isCacheable) {
              // Play intents for different items differ only in extras, which PendingIntent
              // matching ignores, so a fresh request code per download keeps each item's
              // PendingIntent from replacing another's.
              int requestCode = RequestCodes.next();
              Playlist itemPlaylist = playlist;
              String itemTitle = audioItem.title;

              // The play intent, handed to the cache service as its autoplay intent, carries the
              // index, the playlist id, the manager prefix, the title and a PendingIntent that
              // reloads the saved playlist.
              Intent playbackIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null,
                  this, AudioService.class);
              playbackIntent.putExtra(TRACK_INDEX_EXTRA, itemIndex);
              playbackIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_DEFAULT);

              if (itemPlaylist != null) {
                String id = itemPlaylist.id;
                playbackIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", id);
              }
              String managerPrefix = Radio266295_PlaylistManager.getActionPrefix();
              playbackIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                  managerPrefix);

              if (itemTitle != null && !itemTitle.isEmpty()) {
                playbackIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", itemTitle);
              }

              Intent loadIntent =
                  Radio266295_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
              PendingIntent loadPendingIntent = PendingIntent.getService(this,
                  RequestCodes.next(), loadIntent, 0);
              playbackIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                  loadPendingIntent);

              PendingIntent pendingIntent =
                  PendingIntent.getService(this, requestCode, playbackIntent, 0);

              if (pendingIntent != null) {
                // With the cache service unbound the same request goes out as a DOWNLOAD intent
                // with autoplay on.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      }

      // Queues a download without autoplay, directly when the cache service is bound and by intent
      // otherwise; live streams and non-downloadable items are ignored.
      case GROUP_DOWNLOAD_ALLOW_STREAM:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
              startService(cacheIntent);
            } else {
              cacheService.enqueueDownload(audioItem.uri);
            }
          }
        }
        break;

      case GROUP_DOWNLOAD_CANCEL:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case GROUP_PLAY:
      case GROUP_PLAY_ALL:
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the service holds this list and the index is playable; the
      // intent itself carries no index, so the service pauses or stops whatever it is playing.
      case GROUP_PAUSE:
        if (audioService != null && playlist != null) {
          boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
          boolean validIndex = playlistSame && playlist.isPlayable(itemIndex);
          if (!validIndex) {
            break;
          }

          audioService.playerType = PLAYER_DEFAULT;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case GROUP_STOP:
        if (audioService != null && playlist != null) {
          boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
          boolean validIndex = playlistSame && playlist.isPlayable(itemIndex);
          if (!validIndex) {
            break;
          }

          audioService.playerType = PLAYER_DEFAULT;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // When the service plays this list and the index is playable the player is reset; with a
      // bound cache service the item's stored progress goes to 0 in either case. The list redraws
      // only when something was reset.
      case GROUP_MARK_AS_NOT_PLAYED: {
        boolean handled = false;
      
        if (audioService != null && playlist != null) {
          boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
          boolean validIndex = playlistSame && playlist.isPlayable(itemIndex);
          if (validIndex) {
            audioService.playerType = PLAYER_DEFAULT;
            audioService.setAutoPlay(false);
      
            audioService.resetPlayer();
            
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
            }
            handled = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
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
        break;

      // Removes the cached copy directly when the cache service is bound, otherwise by a DELETE
      // intent.
      case GROUP_DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            if (cacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            } else {
              cacheService.removeCachedFile(audioItem.uri);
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
   * Builds the row menu: track info needs an item, the ringtone entry also needs telephony, and
   * cache entries appear only for downloadable items with a bound cache service. A cached file
   * offers removal, a queued or downloading item offers cancel, and any other state offers
   * download-and-play and add-to-cache. Every entry uses the row index as item id.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist == null || !playlist.isValidIndex(itemIndex)) {
      return;
    }

    AudioItem audioItem = playlist.getItem(itemIndex);

    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      int textId = R.string.audio_context_menu_track_info;
      menu.add(GROUP_TRACK_INFO, itemIndex, 0, textId);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && isPhoneAvailable()) {
      int textId = R.string.audio_context_menu_ringtone;
      menu.add(GROUP_SET_RINGTONE, itemIndex, 0, textId);
    }
    if (notificationEnabled) {
      int textId = R.string.audio_context_menu_notification_sound;
      menu.add(GROUP_SET_NOTIFICATION_SOUND, itemIndex, 0, textId);
    }
    if (alarmEnabled) {
      int textId = R.string.audio_context_menu_alarm_sound;
      menu.add(GROUP_SET_ALARM_SOUND, itemIndex, 0, textId);
    }

    if (shareEnabled) {
      int textId = R.string.audio_context_menu_share;
      menu.add(GROUP_SHARE, itemIndex, 0, textId);
    }

    if (audioItem != null && audioItem.isDownloadable() && cacheService != null) {
      CacheItem.CacheState state = cacheService.getCacheItem(audioItem.uri).state;
      if (cacheService.hasCachedFile(audioItem.uri)) {
        menu.add(GROUP_DELETE_FROM_CACHE, itemIndex, 0, R.string.audio_context_menu_remove_from_cache);
      } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(GROUP_DOWNLOAD_CANCEL, itemIndex, 0, R.string.audio_context_menu_cancel_download);
      } else {
        menu.add(GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
        menu.add(GROUP_DOWNLOAD_ALLOW_STREAM, itemIndex, 0, R.string.audio_context_menu_add_to_cache);
      }
    }
  }

  /**
   * Options menu actions. The shuffle items return unhandled even after changing the mode, so they
   * also reach super; goto_current_track always reports that there is no current track.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        int msgId = R.string.no_current_track;
        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        
        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
        
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
        
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
        
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        break;
      }
        
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        break;
      }
      
      case R.id.refresh:
        savePlaylistState();
        requestPlaylistLoad();
        
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      
      // Sharing prefers the service's now-playing text plus URI, then the playlist's current item
      // through buildTrackText, then the app name; the no-track text is never shared as a title.
      case R.id.share: {
        String text = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          text = buildTrackText(audioItem);
        }

        if (text.length() == 0) {
          String radioTitle = AppInfo.getAppName(this, accentColor);
          text = getString(R.string.listening_to, radioTitle);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      
      case R.id.stop:
          if (audioService != null) {
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
          }
        handled = true;
        break;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The share item is pinned to the toolbar with its icon, or removed when disabled.
   * refreshMenuItem must be set before a pending progress request is replayed, since
   * showRefreshAction only expands an existing item.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean retVal = true;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareIconEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          int iconId = R.drawable.ic_share_black_24dp;
          shareItem.setIcon(iconId);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean creatingOptionsMenu = false;

    retVal = super.onCreateOptionsMenu(inflater, menu, creatingOptionsMenu);
    
    return retVal;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
  	return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
  	return getString(R.string.Radio266295_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Refreshes ads on return from a stop, only when the playlist is expandable.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

  	if (playlistExpandable) {
      AdManager.refresh();
    }
  }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
  public void onResume() {
    super.onResume();
  }
}
