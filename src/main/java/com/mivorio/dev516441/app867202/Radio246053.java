/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The shared `playlist` field comes from one of two
 * sources. When the resource tracks can be expanded, Radio246053_PlaylistManager is sent LOAD,
 * EXPAND or SAVE intents, and its results come back as local broadcasts to PlaylistManagerReceiver
 * through a static loaded-playlist slot. Otherwise the playlist is built directly from resource
 * arrays. onStart binds both services and registers three receivers, and onStop releases them in
 * the reverse direction; whenever playback starts or a playlist arrives, `playlist` is handed to
 * the service. A per-track context menu offers sharing, cache downloads, track info lookups shown
 * in managed dialogs, and setting a track as ringtone, notification or alarm sound after the
 * settings and storage permissions are granted.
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

import com.mivorio.dev516441.app867202.AudioService.PlaybackState;
import com.mivorio.dev516441.app867202.CacheItem.CacheState;
import com.mivorio.dev516441.app867202.Playlist.AdvanceReason;
import com.mivorio.dev516441.app867202.Playlist.PlaylistSource;
import com.mivorio.dev516441.app867202.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app867202.Playlist.ShuffleMode;
import com.mivorio.dev516441.app867202.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu listener, so all playlist row interaction ends up in onItemClick,
 * onCreateContextMenu and onContextItemSelected below.
 */
public class Radio246053 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

	private static boolean initialized = true;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;

	// BroadcastReceivers for the audio service, cache, ringtone and playlist manager broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// isPlayingThisPlaylist also returns false while audioService is still unbound, so
			// broadcasts arriving before onServiceConnected are dropped rather than applied to
			// this screen.
			String action = intent.getAction();
			// Ignore the messages we get if we're not playing the right playlist
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState constant name: an unknown
				// name throws IllegalArgumentException, and a missing extra throws
				// NullPointerException, so a sender must always include it.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch (state) {
					// A new track resets the seek bar and time to zero. The blinker is stopped and
					// the time view forced visible because the last blink may have left it
					// INVISIBLE.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// syncPlaybackUi posts progressUpdater when the player is playing, which
					// starts the once-a-second position refresh for the new track.
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the blinker toggles the time view's visibility on each tick;
					// any later Preparing, Playing or Stopped state stops it and restores
					// visibility.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					// Stopping zeroes the progress and shows the play button. The title is cleared
					// only when it is not already the no_track placeholder, so that placeholder
					// survives a stop.
					case Stopped:
						// onStop clears seekBar, so it is looked up again here and in the position
						// updates.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Update the adapter so the track indicator is updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the whole list because the adapter draws the playing,
				// paused or stopped indicator on the current row.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					// Both branches format the same SEEK_POSITION value, defaulting to 0 when the
					// extra is absent; without a seek bar in the layout only the time text moves.
					int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or null text becomes the no_track placeholder. A non-empty text that
				// arrives while the service is Stopped and a real title is still shown becomes "":
				// for example, with statusText "Song A" and the player stopped, an incoming "Song
				// A" blanks the title.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
				// If playback has stopped and a track title is still shown, clear the text
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is excluded by the first test, so only ERROR reaches here; a null
				// message leaves the current title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the new list from the manager's
			// static slot. The local isPlayingThisPlaylist is computed against the old `playlist`
			// before it is replaced, and it counts a service with no playlist as a match, so such
			// a service adopts the new list.
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded fresh from disk, so update the function and track fields.
				// Preserve the current track and play status if the playlist displayed is
				// the one that is currently playing.
				boolean isPlayingThisPlaylist = audioService != null &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode is always reset to OFF when a playlist arrives; only the shuffle
				// order is restored, through getPlaylistMode's saved preference.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playlistOrder = getPlaylistMode();
				// A null slot means nothing was loaded, and the displayed playlist, service and
				// view are all left as they were.
				Playlist loadedPlaylist = Radio246053_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistOrder;
					// syncServicePlaylist runs before the view refresh so the current index copied
					// from the service is what the adapter highlights. savePlaylist then writes
					// the list back through the same static slot.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// This is the method, not the local of the same name, so it now compares
					// against the newly assigned `playlist`. A paused service restarts the blinker
					// that a Paused broadcast would otherwise have started.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, reloadPlaylist asks the manager to
				// expand the resource tracks and starts the refresh spinner.
				reloadPlaylist();
			} else if ("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The playlist was expanded, so update the function and track fields.
				// Preserve the current track and play status if the playlist displayed is
				// the one that is currently playing.
				boolean isPlayingThisPlaylist = audioService != null &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playlistOrder = getPlaylistMode();
				Playlist loadedPlaylist = Radio246053_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Unlike the loaded branch, nothing is saved here; the EXPAND intent built in
					// reloadPlaylist already carries SAVE_AFTER_EXPANDING.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the slot was empty, so a failed expansion does not
				// leave it running.
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra key has no activity name in it, unlike the action names. Only
				// ERROR_EXPANDING stops the spinner; other statuses leave it to onStop. An unknown
				// status name makes valueOf throw.
				String statusValue = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs a background pass over every playlist item that reconciles the cache service's records
	 * with the files on disk and with the player's state, returning whether anything changed so
	 * onPostExecute redraws once. onServiceConnected for the cache starts it and onStop cancels
	 * it; `activity` must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio246053 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Both preferences are read once per run, so a change made mid-pass takes effect
				// on the next run.
				final boolean useCache = CachePreferences.isCacheEnabled();
				final boolean doCleanup = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another playlist is playing, the current track is AudioItem.empty(), so
					// isCurrentTrack is tested against an empty item and the player-state block
					// below is skipped by its own isPlayingThisPlaylist test.
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);
						// Only items the cache service reports as ready are reconciled; an item
						// that is not ready can still get its player state below if it is the
						// current track.
						if (activity.cacheService.isItemReady(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// An available item whose file is missing or whose caching is disabled
							// is marked unavailable. A DOWNLOADED but unavailable item becomes
							// available again when its file exists, or resets to NONE otherwise.
							// For example, with caching on, state DOWNLOADED, available false and
							// the file present, setItemAvailable(uri, true) runs and changed
							// becomes true.
							if (cacheItem.available) {
								// Item is available; check if it is still available
								if (!(useCache && activity.isLocalFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								// Item is locally cached; check if it is still available
								if (useCache && activity.isLocalFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemAvailable(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheState.NONE);
								}
								changed = true;
							}
							// The state is read from the same cacheItem object fetched above,
							// after any availability or state updates made through the service.
							CacheState cacheItemState = cacheItem.state;
							// With auto-download on, QUEUED items that are downloadable and not
							// live streams are handed to enqueueDownload again. PLAYING or
							// STREAMING marks on anything other than the current track of the
							// playing playlist are reset to STOPPED, so at most that one row shows
							// as active.
							if (doCleanup && cacheItemState == CacheState.QUEUED) {
								// Re-enqueue queued downloads
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if ((cacheItemState == CacheState.PLAYING
									|| cacheItemState == CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentTrack)) {
								// If the item is marked playing or streaming but is not the
								// current track, set it to stopped
								activity.cacheService.setItemState(uri, CacheState.STOPPED);
								changed = true;
							}
						}
						// If the item is the current track, update its state from the player
						if (isPlayingThisPlaylist && isCurrentTrack) {
							// The current track's mark follows the player: streaming or playing
							// while it plays, PAUSED while paused. A stopped player leaves the
							// mark unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uri, CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setItemState(uri, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only file availability is checked; no
					// player-state marks are touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;

						// If the item is in the cache, check that its local file is still there
						if (activity.cacheService.isItemReady(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.available) {
								// Item is available; check whether it is still available
								if (!(useCache && activity.isLocalFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								// Item is locally cached; check whether it is still available
								if (useCache && activity.isLocalFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemAvailable(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object o) {
			// doInBackground always returns an autoboxed boolean, so the cast cannot fail. A
			// cancelled task skips the redraw even if its pass changed records.
			boolean changed = (Boolean) o;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
			// Don't update the UI, the activity is going away
		}
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null between onStop
	 * and a later onStart; every use still checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Set on cache connection. When it is null, context-menu actions fall back to sending intents
	 * to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The most recent CacheSyncTask; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	private View trackInfoView;

	// State stuff for the TrackInfo Loading Dialogs
	int trackInfoScrollY;
	/**
	 * Content of the track info dialog. These fields are saved and restored through instance
	 * state, so onPrepareDialog can redraw the same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored under the key "LastBad7Html"; isNewBadHtml compares a stream's uri with it to
	 * decide whether another live-stream lookup is started.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not flagged fromNotification. It is consumed by whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service, so
	 * auto-play is attempted at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	// Persistent data
	private PlayerType playbackMode = PlayerType.STREAM;

	// Accent color used for the share text
	int accentColor = -1;
	private int toolbarColor;

	// Request permission codes for set ringtone, notification and alarm sound
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Each context-menu group id equals its permission request code, so onContextItemSelected
	 * passes the group straight to setSoundWithPermission, and onRequestPermissionsResult maps the
	 * code back to a RingtoneManager type.
	 */
	private static final int CONTEXT_MENU_RINGTONE = REQUEST_CODE_RINGTONE;
	private static final int CONTEXT_MENU_NOTIFICATION = REQUEST_CODE_NOTIFICATION;
	private static final int CONTEXT_MENU_ALARM = REQUEST_CODE_ALARM;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_FROM_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Managed dialog ids for showDialog and removeDialog; they share numbers with the request
	 * codes but are a separate id space.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOADING_TRACK_INFO = 3;

	/**
	 * Hold the chosen sound type and track across the permission dialog or the system settings
	 * screen; -1 means nothing pending, and every path that ends an attempt sets both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private Toast toast = null;

	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceStarted is set just before bindService, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound. onStop clears both after unbinding.
	 */
	private boolean serviceStarted = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * it once the refresh item is found, and it is saved in instance state.
	 */
	private boolean progressOnReady;
	private PendingTaskHolder cacheStatusTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	boolean showingTrackInfo;


	/**
	 * Flipped on every blinker tick to alternate the time view between VISIBLE and INVISIBLE.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack extra, read only when there is no saved state; -1 means
	 * none. It takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect the service's playlist is adopted if it matches ours; otherwise ours is handed
	 * over. Any pending auto-play then starts if the service is stopped, or paused on another
	 * playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the audioService binder
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef; the result is checked for null
			// before use below.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			// Now that we're bound, sync the service with our current
			// playlist (if we have one)
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so ours replaces it; a non-matching,
				// non-empty one is left in place until the user plays something.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service has a playlist of its own; if it matches ours, use it.
					boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
					if (playlistsMatch) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Make sure the adapter has the latest version of the playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service is not using a playlist of its own, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Are we automatically starting a track? Do that first, whether autoPlayPending or not.
				boolean mayAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// mayAutoPlay groups as stopped OR (paused AND on another playlist): a service
				// paused on this same playlist is not restarted. Both pending flags are cleared
				// whether or not playback started, so a failed chance is not retried.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the cache service binder
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The service is switched to one data file and then asked to load another named for
			// this activity before the sync task runs against its records.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Radio246053_cache.dat");
			// A new sync task is started on every cache connection, so records are reconciled each
			// time the activity returns to the foreground.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio246053.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheStatusTask = null;
		}
	};

	/**
	 * Callers stop the blinker and then set the time view VISIBLE themselves, since the last tick
	 * may have hidden it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Blink the time field to show we're paused
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms for as long as the service reports playing, and the chain
	 * ends on the first run that finds it not playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int position = audioService.getPosition();
					// In the -1 case the seek bar is still given -1 as progress; the text shows
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// If the player is playing, update again in a second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// If no seekbar, just update the current time text view
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					// If the player is playing, update again in a second
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem track = playlist.getItem(pos);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasTelephony returns true when no TelephonyManager is available, so the ringtone
			// entry is hidden only on devices that report PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, pos, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, pos, 0,
						R.string.audio_context_menu_share);
			}
			// Download entries appear only for downloadable tracks while the cache service is
			// bound. A cached file offers removal, a queued or running download offers cancel, and
			// anything else offers both play-after-download and add-to-cache.
			if (track != null && track.isDownloadable() && cacheService != null) {
				CacheState state = cacheService.getCacheItem(track.uri).state;
				if (cacheService.hasCachedFile(track.uri)) {
					menu.add(CONTEXT_MENU_DELETE, pos, 0, R.string.audio_context_menu_remove_from_cache);
				} else if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(CONTEXT_MENU_PLAY_FROM_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_MENU_DOWNLOAD, pos, 0, R.string.audio_context_menu_add_to_cache);
				}
			}
		}
	}

	@Override
	public void onItemClick(int pos) {
		// Start playing the track
		if (pos < 0)
			return;
		// Negative positions, such as RecyclerView's -1 for no position, return early before
		// reaching playTrackAt.
		playTrackAt(pos);
		getActivityEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds "Title (Artist, Album, Year) uri" from the non-empty parts. For example, title
	 * "Song", no artist, album "Live", year "1999" and uri "a.mp3" give "Song (Live, 1999) a.mp3".
	 * With no title the uri alone is used; a null track leaves the detail empty, but the result is
	 * still wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem currentTrack) {
		String trackDetail = "";
		if (currentTrack != null) {
			String trackName = currentTrack.title;
			if (trackName != null && trackName.length() > 0) {
				String artistName = currentTrack.artist;
				String albumName = currentTrack.album;
				String yearVal = currentTrack.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = yearVal != null && yearVal.length() > 0;
				// The parenthesis group is added only when at least one of artist, album or year
				// is non-empty; otherwise the bare title is used.
				boolean hasArtistAlbum = hasArtist || hasAlbum || hasYear;
				if (hasArtistAlbum) {
					trackDetail = trackName + " (";
					if (hasArtist) {
						trackDetail += artistName;
						if (hasAlbum)
							trackDetail += ", " + albumName;
						if (hasYear) {
							trackDetail += ", ";
							trackDetail += yearVal;
						}
					} else if (hasAlbum) {
						trackDetail += albumName;
						if (hasYear) {
							trackDetail += ", ";
							trackDetail += yearVal;
						}
					} else if (hasYear)
						trackDetail += yearVal;
					trackDetail += ")";
				} else
					trackDetail = trackName;
				// Add the track address if it is to be shared
				if (currentTrack.hasUri()) {
					// The uri is appended only in the titled branch; the untitled branch below
					// already uses the uri as the whole detail.
					if (trackDetail.length() > 0) trackDetail += " ";
					trackDetail += currentTrack.uri;
				}
			} else if ((trackName = currentTrack.uri) != null && trackName.length() > 0)
				trackDetail = currentTrack.uri;
		}
		return getString(R.string.listening_to, trackDetail);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the playlist position, and -1 marks an item that did not come from this
		// menu.
		int pos = item.getItemId();
		if (pos == -1) // Unknown item index
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						// Get the track info and show it
						pendingTrackItem = track;
						showDialog(LOADING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (!ringtoneEnabled)
					break;
				// The system write-settings grant is checked first. Without it,
				// requestWriteSettings sends the user to the settings screen and onActivityResult
				// resumes from there; setSoundWithPermission then also checks storage permission.
				if (canWriteSettings())
					setSoundWithPermission(REQUEST_CODE_RINGTONE, pos);
				else {
					requestWriteSettings(REQUEST_CODE_RINGTONE, pos);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (!notificationEnabled)
					break;
				if (canWriteSettings())
					setSoundWithPermission(REQUEST_CODE_NOTIFICATION, pos);
				else
					requestWriteSettings(REQUEST_CODE_NOTIFICATION, pos);
				break;
			case CONTEXT_MENU_ALARM:
				if (!alarmEnabled)
					break;
				if (canWriteSettings())
					setSoundWithPermission(REQUEST_CODE_ALARM, pos);
				else
					requestWriteSettings(REQUEST_CODE_ALARM, pos);
				break;
			case CONTEXT_MENU_SHARE:
				// The share intent is built only for an existing track; a missing track or
				// playlist shows a toast and nothing is started.
				Intent intent = null;
				if (!shareEnabled)
					break;
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						String msg = describeNowPlaying(track);
						if (msg.length() == 0)
							msg = getString(R.string.listening_to, AppInfo.getAppName(Radio246053.this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(Radio246053.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio246053.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
				break;
			case CONTEXT_MENU_PLAY_FROM_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Play-after-download builds a PLAY intent for AudioService carrying the
						// track index, playlist id, manager prefix and optional title, plus a
						// nested PendingIntent that loads the playlist file. The whole intent is
						// handed to the cache service as a PendingIntent to fire when the download
						// finishes. Live streams and non-downloadable tracks are ignored.
						int pendingResult = RequestCodes.next();
						Playlist parentList = playlist;
						String trackTitle = track.title;
						// Play the selected track once its download has completed
						Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", pos);
						autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
						if (parentList != null)
							autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", parentList.id);
						autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
								Radio246053_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", trackTitle);
						// Set a load intent for the playlist
						Intent loadPlaylistIntent = Radio246053_PlaylistManager.createLoadIntent(this,
								"Radio246053_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes. With
						// flags 0, a PendingIntent equal to an existing one reuses it with the old
						// extras, so a shared code could replay an earlier track index or
						// playlist.
						PendingIntent pendingLoadIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadPlaylistIntent, 0);
						autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingResult,
								autoPlayIntent, 0);
						// Without a bound cache service, the same PendingIntent goes in a DOWNLOAD
						// intent with AUTOPLAY set, which starts AudioCacheService.
						if (pendingPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getActivityEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Queues a plain download; when unbound, the DOWNLOAD intent has AUTOPLAY
						// false and no play intent.
						if (cacheService != null)
							cacheService.enqueueDownload(track.uri);
						else {
							// Enqueue for later download
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null)
						cacheService.cancelDownload(track.uri);
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_RESUME:
				playTrackAt(pos);
				getActivityEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this playlist is the service's and the chosen
					// row is its current track; any other row is a silent no-op.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					// The current track is reset in the player and its cached progress is zeroed.
					// Any other track only has its progress zeroed, which needs the cache service;
					// without it nothing changes and no redraw happens.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(pos), 0);
						}
						refreshAdapter = true;
					} else if (cacheService != null) {
						// Otherwise just set the progress of the track to 0
						cacheService.setItemProgress(playlist.getUri(pos), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter) {
						// The presentation of the track has changed, so refresh the view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(pos);
					if (track != null) {
						// When unbound, the DELETE intent starts the cache service with the
						// track's uri; otherwise the file is removed directly.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else
							cacheService.removeCachedFile(track.uri);
					}
				}
				break;
			default:
				// not one of ours, propagate
				return super.onContextItemSelected(item);
		}
		// Every handled group, including ones that did nothing because a feature was disabled,
		// consumes the selection.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced into the action bar or removed. The refresh item is kept only
		// when the playlist is expandable, and a spinner that was requested before the menu
		// existed is started now.
		boolean showInfo = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

		// This reference is how startRefreshSpinner and stopRefreshSpinner reach the item; it is
		// null whenever the item was removed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressOnReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, showInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode playlistOrder;
		RepeatMode repeatMode;
		boolean handled = false;

		// The shuffle cases leave handled false, so the base class also sees those items; the
		// repeat cases count as handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				playlistOrder = ShuffleMode.SHUFFLE;
				setShuffleMode(playlistOrder, null);
				break;

			case R.id.shuffle_mode_off:
				playlistOrder = ShuffleMode.SEQUENTIAL;
				setShuffleMode(playlistOrder, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat mode off
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Repeat all
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Repeat one song
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(Radio246053.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// Share what the radio is currently playing
				String nowPlayingText = "";
				// While the service has a track, its now-playing text (unless it is the no_track
				// placeholder) and the current item's uri form the message. For example, "Song"
				// and "a.mp3" give the listening_to text for "Song" followed by " a.mp3".
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						String message = getString(R.string.listening_to, title);
						nowPlayingText = message;
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasUri()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += currentTrack.uri;
					}
				} else {
					// Without a service track, the playlist's current item is described instead,
					// but only when it has a current index.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentTrack = playlist.getCurrentItem();
						nowPlayingText = describeNowPlaying(currentTrack);
					}
				}
				// If nothing is known about the track, just use the app name
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to,
							AppInfo.getAppName(Radio246053.this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistView can restore it when
				// the expanded list arrives.
				saveListPosition();
				reloadPlaylist();
				getActivityEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Parks a provisional playlist, built without resource tracks, in the manager's static slot,
	 * then sends EXPAND with the resource array ids and a save-after flag. The receiver's
	 * PLAYLIST_EXPANDED branch later takes whatever the slot then holds, and the spinner runs
	 * until that branch or an ERROR_EXPANDING status stops it.
	 */
	private void reloadPlaylist() {
		// Request reloading the playlist from its source
		Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio246053_PlaylistManager.class);
		// The folder, source, orders and id here must match those used in onCreate's direct build,
		// since isSameAs comparisons decide whether the service's playlist counts as this one.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Radio246053/radio_playlist_6";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist provisionalList = expander.build();
		Radio246053_PlaylistManager.setLoadedPlaylist(provisionalList);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio246053_track_files);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio246053_track_titles);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio246053_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio246053_track_types);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
				"Radio246053_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once with this activity as its item click and context menu listener,
	 * then only swaps its playlist. After restoring the scroll position, it consumes any pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio246053));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Restores the saved first visible row, or 0 if none was saved.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// For example, with autoPlayTrack 2 and the service stopped, track 2 starts and the
			// index resets to -1. If the service is paused on this same playlist, nothing starts,
			// but the request is still cleared. When the playlist or service is missing, both
			// requests stay pending for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager must exist before onStart registers receivers with it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
		setToolbarTitle(R.string.Radio246053_activity_title);

		// Inflate the radio controls into the bottom bar
		ViewStub controlLayoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlLayoutStub != null) {
			controlLayoutStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id of their own layout root
			// instead of receiving a replacement id.
			controlLayoutStub.setInflatedId(-1);
			View inflatedView = controlLayoutStub.inflate();
			if (inflatedView == null)
				controlLayoutStub.setVisibility(View.GONE);
		}
		// Get the buttons so they're cached
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// These four views are dereferenced without null checks, so the controls layout must
		// contain all of them or onCreate throws.
		for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}

		// The recycler view and its layout manager are set up before any path below can call
		// refreshPlaylistView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the accent color
		if (accentColor == -1)
			accentColor = AppInfo.getAppId(this);

		boolean gettingTrackInfo = false;

		// Retrieve saved instance state.
		if (savedInstanceState != null) {
			// A restored pendingTrackItem means a track info lookup was in progress, which counts
			// like a showing dialog when choosing the load age below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable(TRACKITEM_KEY);
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			// Spinner, refresh-item and expandability flags come back from saved state, because
			// the manager-loading branch below recomputes them only on a fresh start.
			progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Honor the settings of a potentially newer intent.
		boolean updateRequested = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is honoured only on a fresh creation, so recreating after
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1) : -1;
			// Check whether we're starting from the notification; if so, don't auto-play.
			updateRequested = intent.getBooleanExtra("fromNotification", false);
		}
		// fromNotification suppresses the default auto-play of track 0; an explicit AutoPlayTrack
		// index is still honoured.
		autoPlayPending = savedInstanceState == null && !updateRequested;

		// Load or build the playlist unless the playlist manager already has one
		if (!Radio246053_PlaylistManager.isLoading(this)) {
			// Expandable resource tracks go through the manager's LOAD with a maximum age;
			// otherwise the playlist is built synchronously and shown at once.
			playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246053_track_types, R.array.Radio246053_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when a track info
				// dialog was showing or loading before recreation.
				long maxAgeMilliseconds = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;

				// Request loading the playlist from storage
				Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.action.LOAD", null, this,
						Radio246053_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
						"Radio246053_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);
				startService(loadIntent);
			} else {
				// The playlist can't be expanded, so just build it here
				PlaylistExpander expander = new PlaylistExpander(this);
				// Unlike reloadPlaylist's provisional list, this builder is given the four
				// resource arrays through withResources, so the list is complete immediately.
				expander.folder = "Radio246053/radio_playlist_6";
				expander = expander.withResources(this, R.array.Radio246053_track_files,
						R.array.Radio246053_track_titles,
						R.array.Radio246053_track_descriptions,
						R.array.Radio246053_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets both flags from the same check; on recreation they
				// keep their saved values instead.
				needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246053_track_types,
						R.array.Radio246053_track_files);
			}
			// Playlist is loading
			if (Radio246053_PlaylistManager.isLoading(this)) {
				startRefreshSpinner();
			}
		}
		// Make sure we can modify the volume of the stream we'll use to play music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Also called from onDelayedAdLoad, so the banner is attached again if ad loading was
		// deferred.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Record the initial rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The rotation is recorded once here.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply the theme color
		applyThemeColor(-1);

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int backColor) {
		// A swatch of -1 leaves the controls' background unchanged. backColor is forwarded to
		// applyThemeColor, where -1 means the toolbar theme's primary color is used.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(backColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getActivityEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio246053_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	static private ReachabilityChecker parentReachability = new ReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * The named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives
	 * separately in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved order, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		// ShuffleMode.valueOf throws if the stored name is not a current constant. For example,
		// with no saved value, no playlist and a bound service in SHUFFLE, SHUFFLE is returned.
		ShuffleMode playlistOrder = null;
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedOrder != null)
			playlistOrder = ShuffleMode.valueOf(savedOrder);
		if (playlistOrder == null) {
			if (playlist != null)
				playlistOrder = playlist.shuffleMode;
			else if (audioService != null)
				playlistOrder = audioService.getShuffleMode();
			else
				playlistOrder = ShuffleMode.SEQUENTIAL;
		}
		return playlistOrder;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		// Defaults to row 0 when no position was ever saved.
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;
		// -1, meaning no row is completely visible, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null)
			return;
		prefsEditor.putInt("listIndex", listIndex);
		if (playlist != null) {
			// The player state name and current index are written alongside the scroll row; commit
			// writes synchronously before returning.
			prefsEditor.putString("playerState", playlist.playerState.name());
			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		prefsEditor.commit();
	}

	/**
	 * Sets the order on both the displayed playlist and the service's, which may be the same
	 * object, then persists it so getPlaylistMode returns it on later loads.
	 */
	private void setShuffleMode(ShuffleMode playlistOrder, String toastMessage) {
		// Set the order on our playlist and on the one the service is using
		if (playlist != null)
			playlist.shuffleMode = playlistOrder;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = playlistOrder;

		// The preference is written before the toast, so the saved order is already updated when
		// the user sees the message.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistOrder.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service is updated through its setter, while the playlist field is set directly; the
	 * mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Set the repeat mode in the audio service and on our playlist
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Notify the user if needed
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void startRefreshSpinner() {
		// With no refresh item yet, the request is remembered in progressOnReady so
		// onCreateOptionsMenu can start it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressOnReady = false;
		} else
			progressOnReady = true;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in every case so a later onCreateOptionsMenu does not restart a finished
		// spinner.
		progressOnReady = false;
	}

	private void savePlaylist() {
		// Start a service to save the playlist with its current track and behavior
		Intent saveIntent = new Intent("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.action.SAVE", null,
				this, Radio246053_PlaylistManager.class);
		// The manager reads the playlist from its static slot, so the slot is filled before the
		// service is started.
		saveIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
				"Radio246053_playlist.json");
		// Pass the current playlist to the manager
		Radio246053_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * If the service holds another playlist that is not the same list as newPlaylist, the method
	 * returns early and the service keeps it. Otherwise the service's current track is carried
	 * into newPlaylist, its playback state is copied, and newPlaylist is installed in the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Current-track matching runs only when the service's list differs from the
				// displayed `playlist`.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// Only a playlist with the same contents takes over the current track
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's own index is trusted when its item matches the service's
					// current item. Otherwise the item is looked up in newPlaylist, first by item
					// and then by uri; for example, a current item found by uri at row 2 sets
					// newPlaylist's index to 2, and -1 leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist, first by item, then by address
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentTrack.uri);
						} else
							index = -1;
					}
					// If we found a matching current track, set the index
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copying the state lets the adapter show the right indicator without waiting for
				// the next STATE_CHANGED broadcast.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// With a null service playlist the block above is skipped, and newPlaylist is
			// installed directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isLocalFileAvailable(String localFileName) {
		// False when the cache service is unbound or the name is empty; otherwise it checks the
		// resolved cache path on disk.
		return cacheService != null && localFileName != null && localFileName.length() > 0
				&& new File(cacheService.getCachedPath(localFileName)).exists();
	}

	private void syncPlaybackUi() {
		// If we're not displaying the current playlist, just ignore the state change
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		// The title is reloaded only when trackTitleView is null, which happens after onStop or
		// after playTrackAt clears it; otherwise broadcasts keep it current.
		if (audioService.hasTrack()) {
			// Update track title if appropriate
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// Update track progress
			int currentPosition = audioService.getPosition();
			// A position of -1 shows "0:00", and the one-second updater is scheduled only while
			// playing.
			String currentTime = currentPosition != -1
					? TimeFormatter.format(currentPosition) : "0:00";
			setCurrentTimeText(currentTime);
			if (audioService.isPlaying()) {
				// If the player is playing, update again in a second
				if (currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else
			setCurrentTimeText("0:00");

		// Set the button appearance for the current playback state
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Stores the pending choice, then explains why access is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult retries
	 * from there; Cancel, back or dismissal clear the pending choice.
	 */
	private void requestWriteSettings(int requestCode, int argument) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = argument;
		String rationaleRequest = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationaleRequest, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// This permission must be granted through the system settings.
						Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package name in the uri must match the app's own package, or the
						// settings screen opens for a different app.
						requestIntent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
						startActivityForResult(requestIntent, 50);
						break;
					default:
						// Do nothing
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Do nothing
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		// The choice is recorded before any dialog or permission request, because
		// onRequestPermissionsResult reads pendingTrackIndex rather than receiving it.
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		// There are three paths: show a rationale and then request the permission, request it
		// directly, or, when it is already granted, set the sound immediately and clear the
		// pending choice.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				String rationaleRequest = getString(R.string.file_save_permission_request);
				showPermissionRationale(rationaleRequest, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType equals requestCode here, so the permission
								// result arrives under the matching REQUEST_CODE case.
								ActivityCompat.requestPermissions(Radio246053.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							default:
								// Do nothing
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Do nothing
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM:
					setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used in requestWriteSettings. If the grant is still missing on return,
		// the pending choice is dropped; otherwise the attempt continues with the storage
		// permission check.
		if (requestCode == 50) {
			// Returned from the write settings screen
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code maps to its RingtoneManager type and uses the track index stored earlier. A
		// denied or cancelled request does nothing, and the pending pair is cleared afterwards in
		// every case, including the default.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We've been granted the permission to write to the external storage
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We've been granted the permission to write to the external storage
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We've been granted the permission to write to the external storage
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener,
										 DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which distinguishes them by `which`; a dismissal goes
		// to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// A single Toast is reused, so repeated shuffle or repeat toggles replace the text
			// instead of queueing separate toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Write settings are controlled by a dedicated permission in Android 6.0+.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play hands the displayed playlist to the service and starts at its current index, or at
		// 0 when there is no playlist; it does nothing while the service is unbound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startingTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", startingTrack);
				intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
				startService(intent);
				getActivityEventName();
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
			// Previous and next go through the service only while it plays this playlist;
			// otherwise just the local cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(Radio246053.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(Radio246053.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle the shuffle mode
			ShuffleMode currentOrder = getPlaylistMode();
			// Anything other than SEQUENTIAL counts as on, so the toggle always lands on one of
			// the two modes.
			if (currentOrder == ShuffleMode.SEQUENTIAL) {
				ShuffleMode playlistOrder = ShuffleMode.SHUFFLE;
				String toastMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(playlistOrder, toastMessage);
			} else {
				ShuffleMode playlistOrder = ShuffleMode.SEQUENTIAL;
				String toastMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(playlistOrder, toastMessage);
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode rm;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
			// mode counts as OFF, so the first tap sets ONE_TRACK on the service alone.
			switch (rm = playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF: {
					rm = RepeatMode.ONE_TRACK;
					String toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(rm, toastMessage);
				}
				break;
				case ALL_TRACKS: {
					rm = RepeatMode.OFF;
					String toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(rm, toastMessage);
				}
				break;
				case ONE_TRACK: {
					rm = RepeatMode.ALL_TRACKS;
					String toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(rm, toastMessage);
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Bundle key for the parcelable track whose info was being fetched; its presence on restore
	 * means a lookup was in progress.
	 */
	static final String TRACKITEM_KEY = "GettingTrackInfo";

	@Override
	public void onStart() {
		super.onStart();

		// Get the audio settings
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Connect to the service
		if (!serviceBound && !serviceStarted) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceStarted = true;
			Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// cacheBound is set as soon as the bind is requested, so onStop unbinds even if the
		// connection never arrived.
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so registrations never stack.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// In case we came back from playing a song, resume playing the progress display if needed
		syncPlaybackUi();
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is shown only while playing this playlist. In every other case, including playing
		// another playlist, the play button shows.
		boolean show = playing ? isPlayingThisPlaylist() : false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ad refresh on restart happens only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving, so overlapping writes of the
			// same file are not queued.
			if (!Radio246053_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Kill any AsyncTasks that might be running
		if (cacheTask != null) {
			// The task is cancelled with interruption, and its onCancelled leaves the list
			// untouched.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from all services
		if (serviceBound || serviceStarted) {
			// The audio connection is unbound even if it was only requested (serviceStarted);
			// audioService keeps its reference until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Disconnect all receivers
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
		if (blinker != null)
			blinker.stop();

		// Get rid of the view references we kept for quick access while active
		trackTitleView = null;
		// These cached views are dropped so the next lookups find the views again; setting
		// trackTitleView to null also makes syncPlaybackUi refresh the title after onStart.
		seekBar = null;

		// If there is a spinner still going, stop it
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change retains this instance, and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean isPlayingThisPlaylist() {
		// Compares by isSameAs, so a reloaded copy of this playlist still counts as the one
		// playing.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Kill any remaining AsyncTasks and drop the service reference
		if (trackInfoTask != null) {
			// The info task is cancelled only here and in the loading dialog's cancel listener,
			// not in onStop.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Dropped here because, unlike the view references, it survives onStop.
		audioService = null;
		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the track we are getting info about
		if (pendingTrackItem != null)
			outState.putParcelable(TRACKITEM_KEY, pendingTrackItem);
		// lastBadHtml is saved every time, even when null, so a restore clears any stale value.
		outState.putString("LastBad7Html", lastBadHtml);
		// Save whether we're currently showing track info and the
		// info we showed.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG: // Track info dialog
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Don't automatically redisplay the dialog if we're
								// re-shown as part of a recovery
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								// Don't automatically redisplay the dialog if we're
								// re-shown as part of a recovery
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case LOADING_TRACK_INFO: {
				// Progress dialog shown while the track info loads
				ProgressDialog progressDialog = new ProgressDialog(this);
				// Indeterminate because the lookup reports no progress, only completion.
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Kill the info task and remove the dialog
						if (trackInfoTask != null) {
							// Removing the dialog, not just dismissing it, makes the next
							// showDialog recreate it, which runs onPrepareDialog and starts a
							// fresh lookup.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(LOADING_TRACK_INFO);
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

	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackResult) {
		// Post this back to the message queue
		trackInfoTask = null;
		// The task and pending item are cleared at once, on the caller's thread, before the dialog
		// work is posted.
		pendingTrackItem = null;
		// The handler was created with the activity, so the runnable runs on the UI thread
		// whichever thread delivered the result.
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(LOADING_TRACK_INFO);
					// Compared by reference with ShoutcastInfo.empty().
					if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
						// Concatenate all the info and then set it
						String eol = System.getProperty("line.separator");
						// The stream's song title is appended below the track title after a blank
						// line; for example, "Station" and "Live Set" give "Station", an empty
						// line, then "Live Set".
						trackInfoTitle = trackResult.getSongTitle().length() > 0
									? trackItem.title + eol + eol + trackResult.getSongTitle()
									: trackItem.title;
						// The listener counts, peak, maximum and bitrate are joined one per line
						// under the online or offline status.
						String statusString = getString(trackResult.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentString = getString(R.string.metadata_current_listeners,
								trackResult.currentListeners, trackResult.uniqueListeners);
						String peakString = getString(R.string.metadata_peak_listeners,
								trackResult.peakListeners);
						String maxString = getString(R.string.metadata_max_listeners,
								trackResult.maxListeners);
						String bitrateString = getString(R.string.metadata_bitrate,
								trackResult.bitrate);
						trackInfoShoutcast = statusString + eol
								+ currentString + eol
								+ peakString + eol
								+ maxString + eol
								+ bitrateString;
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for every lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(trackItem.uri);
				}
			});
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case TRACK_INFO_DIALOG: // Track info dialog
				// Each section's heading, divider line and text are shown only when its string is
				// non-empty; an empty title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}

					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}

					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}

					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null
							|| trackInfoShoutcast.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}

					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null
							|| trackInfoDescription.length() <= 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Scroll to the remembered position
							final ScrollView sv = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out its
							// text; otherwise the offset would be applied to an empty view.
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case LOADING_TRACK_INFO:
				// Without a pending track the else branch posts a runnable instead of starting any
				// task.
				if (pendingTrackItem != null) {
					AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream()) {
						// Only query the stream again if it didn't fail last time
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							// Live streams are queried only when their uri differs from
							// lastBadHtml; a repeat of that uri shows the empty result at once.
							Radio246053$15 callbacks = new Radio246053$15(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(callbacks);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							break;
						}
						// Passing ShoutcastInfo.empty() makes showTrackInfo take its no-result
						// branch, showing just the title and description.
						showTrackInfo(item, ShoutcastInfo.empty());
						break;
					}
					pendingTrackItem = item;
					Radio246053$16 callbacks = new Radio246053$16(this, item);
					// If the track is a bundled asset, read the info from the asset file
					if (item.isAsset()) {
						// Bundled assets are read from the playlist folder, for example folder
						// "music" and uri "a.mp3" give "music/a.mp3".
						AssetInfoTask assetTask = new AssetInfoTask(callbacks);
						trackInfoTask = assetTask;
						try {
							// Assets are opened through AssetManager.openFd, which needs the asset
							// to be stored uncompressed in the package or it throws the
							// IOException handled below.
							String filename = item.uri;
							// Falls back to the same folder constant the playlist builders use; an
							// empty folder leaves the bare uri as the path.
							String playlistFolder = playlist != null ? playlist.folder : "Radio246053/radio_playlist_6";
							String path = playlistFolder != null && !"".equals(playlistFolder)
									? playlistFolder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the task and pending item are cleared before the posted
							// runnable runs, so the dialog state matches a finished lookup.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Radio246053$17(this, item));
						}
						break;
					}
					// Every other track type is fetched by HttpInfoTask using its uri.
					HttpInfoTask htmlTask = new HttpInfoTask(callbacks);
					trackInfoTask = htmlTask;
					htmlTask.execute(new String[]{item.uri});
				} else {
					if (handler != null)
						handler.post(new Radio246053$18(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private boolean isNewBadHtml(String html) {
		// True for any non-null uri other than lastBadHtml; while lastBadHtml is null every
		// non-null uri counts as new.
		return html != null
				&& !html.equals(lastBadHtml);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view cannot be found, so saved state and the
		// no_track comparisons see the latest text.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setSoundForItem(int index, int type) {
		// Checks run in order: storage mounted, playlist present, valid index, item present, not a
		// live stream, and telephony for ringtones. Each failure shows a toast naming the sound
		// type and returns.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					// Give up if we're a streaming file
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio246053.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Give up if we don't have telephony and trying for a ringtone
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio246053.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Get ready to copy the file
					Intent intent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService gets the item, its folder and the RingtoneManager type;
					// its outcome comes back as the RINGTONE_SET or ERROR broadcast.
					intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(Radio246053.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio246053.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio246053.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Only the three RingtoneManager types are passed by this activity's callers; any other
		// value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void applyThemeColor(int backColor) {
		// -1 means the color is taken from the toolbar theme's primary color, and it stays
		// unchanged when that theme cannot be resolved. Any other value is used as given.
		if (backColor == -1) {
			// Get the theme color from the toolbar theme
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
			}
		} else {
			themeColor = backColor;
		}
		// The tint defaults to the theme color and is replaced by the theme's secondary color when
		// the toolbar theme resolves.
		tintColor = themeColor;

		// Derive the tint color from the toolbar theme
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context toolbarTheme = ThemeUtils.resolveTheme(this, themeResId);
			tintColor = ThemeUtils.getSecondaryColor(toolbarTheme, themeColor);
		}

		// Color the controls and the title and time text views
		ImageView playButton = (ImageView) findViewById(R.id.play);
		// SRC_IN replaces each button icon's color with themeColor while keeping its shape.
		if (playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackName = (TextView) findViewById(R.id.track_title);
		if (trackName != null)
			trackName.setTextColor(themeColor);
		TextView playTime = (TextView) findViewById(R.id.time_current);
		if (playTime != null)
			playTime.setTextColor(themeColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private void playTrackAt(int pos) {
		// Select the track and start playing it
		if (playlist != null)
			playlist.setCurrentIndex(pos);
		// The adapter must be a PlaylistAdapter, or this cast throws. The track is taken from the
		// adapter, so a null adapter or item means nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (track != null && audioService != null) {
			// Now update the audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent autoPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			autoPlayIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", pos);
			startService(autoPlayIntent);
			// Clearing the cached title view makes syncPlaybackUi reload the now-playing title.
			trackTitleView = null;
			// When the service is not yet bound, the same PLAY intent is used to bind, and
			// onServiceConnected then refreshes the UI; otherwise the UI is synced straight away.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(autoPlayIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				syncPlaybackUi();
		}
	}
}
