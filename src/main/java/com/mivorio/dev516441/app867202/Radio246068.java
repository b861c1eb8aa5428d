/*
 * Shows a radio playlist in a list, drives playback through a bound AudioService, and tracks
 * download and cache state through a bound AudioCacheService. onCreate either builds the playlist
 * from resource arrays or asks Radio246068_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver installs the result when the manager broadcasts back. When the player
 * connection arrives, the playlist is handed to the service and a pending auto-play may start.
 * After that, local broadcasts from the service update the title, time, seek bar and play/pause
 * buttons. The playlist, audioService and audioCacheService fields are shared by all these paths
 * and stay null until loading or binding completes. onStart binds the services and registers the
 * receivers, and onStop undoes both in reverse and saves the playlist.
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
 * Acts as the click listener for the playback controls, and as the row-click and context-menu
 * listener for PlaylistAdapter; the context-menu callback is onCreateContextMenu(ContextMenu,
 * int).
 */
public class Radio246068 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about "material" on behalf of this
	 * activity.
	 */
	private static ReachabilityChecker parentChecker = new ReachabilityChecker();
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and the share actions pass it
	 * to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request
	 * waiting on a permission, or -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, this holds the playlist index of the track waiting on a permission,
	 * because setRingtoneWithPermission and requestWriteSettingsPermission store their index
	 * argument here; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	private int currentColor = 0xdfffffff;
	private int toolbarColorAlt = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called for the player and cleared in onStop, so repeated onStart or
	 * playTrack calls do not bind a second time while the first bind is in flight.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * creation. It is consumed once by whichever comes first with both a playlist and a service:
	 * the player connection or refreshPlaylistView. -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTitleText. It is saved in instance state and compared with the
	 * no_track string to decide whether a stop or a new now-playing text should blank the title.
	 */
	private String statusText;
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Runs off the main thread and reconciles the cache service's entry for each playlist item
	 * with the files on disk and with what the player service is doing. It returns true when any
	 * entry changed, so onPostExecute can redraw the rows. The activity field must be set before
	 * execute, as the cache connection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Assigned by the creator before execute; doInBackground dereferences it without a null
		 * check.
		 */
		Radio246068 activity;
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean result = false;
			// Both the playlist and the cache service are required. Otherwise the task returns
			// false and the rows are not redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both preferences are read once per run, so a change made during the loop takes
				// effect on the next sync.
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
				// With a player service bound, playback states are reconciled as well as
				// availability. Without one, only the availability of cached files is checked, in
				// the else branch.
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing a different list, the item to match is
					// AudioItem.empty() rather than the service's current item.
					AudioItem audio = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Checks isCancelled on every item so that the cancel in onStop ends a long
					// sweep early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.matches(audio);
							// Only items the cache service reports as ready are reconciled; other
							// items can still be marked below if they are the service's current
							// item.
							if (activity.audioCacheService.isItemReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An item flagged available loses the flag when caching is off or
								// its file is gone. For example, with keepCached false, every
								// available item is marked unavailable and result becomes true.
								if (cacheItem.available) {
									boolean cached = keepCached && isCachedFile(activity, cacheItem.fileName);
									if (!cached) {
										activity.audioCacheService.setItemAvailable(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = keepCached&& isCachedFile(activity, cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are pushed to the download
								// queue, but only if they are downloadable and not live streams.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!sameList || !isPlaying) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The item the service is playing from this list gets its state from
							// the service: STREAMING or PLAYING while playing, and PAUSED while
							// paused. In any other service state the item is skipped unchanged.
							if (sameList && isPlaying) {
								CacheItem.CacheState state = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setItemState(uri, state);
								result = true;
							}
						}
					}
				}
				else {
					// Without a player service, the same availability rules apply as above. Items
					// whose state needs no change hit continue, so result stays as it was.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isItemReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									boolean cached = keepCached && isCachedFile(activity, cacheItem.fileName);
									if (cached) {
										continue;
									}
									activity.audioCacheService.setItemAvailable(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = keepCached && isCachedFile(activity, cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Runs on the main thread. It redraws the list only if the task was not cancelled and
			// at least one cache entry changed.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}
	private CacheSyncTask cacheSyncTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Receives the player service. It merges the service's playlist with the activity's and then
	 * performs at most one pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The service is reached through ServiceBinder.serviceRef. Later steps check
			// audioService for null before using it.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons first, so the UI reflects whatever the service
			// was already doing before any playlist handover below.
			updatePlaybackUi();
			// If the service is paused on this list, blinking resumes so the paused time flashes
			// as it did before the activity was stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlistObj = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's list with
				// auto-play off.
				if (playlistObj == null || playlistObj.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// If the service already holds an equivalent list, the activity adopts the
					// service's instance, so the current index and player state are shared. The
					// adapter is then pointed at that same instance.
					boolean samePlaylist = playlist.isSameAs(playlistObj);
					if (samePlaylist) {
						playlist = playlistObj;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistObj);
						}
					}
				}
				// Auto-play is allowed only when the service is stopped, or paused on a different
				// list. Example: the service is paused on this same list, so mayAutoPlay is false
				// and the paused track is not restarted.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track index takes priority over the generic play-from-0. Both
				// requests are cleared after one attempt, even when mayAutoPlay is false, so they
				// never fire on a later reconnection.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	/**
	 * Receives the cache service. It selects the cache file, asks for this activity's cache data
	 * to be loaded, and then starts a fresh CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// switchFile runs before requestLoad, so the load and the sync that follows operate on
			// "audio_cache.dat".
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio246068_cache.dat");
			// A new task is started on every connection. The previous one is cancelled and dropped
			// in onStop, before the unbind.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio246068.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheConnectionHandle = null;
		}
	};
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TrackInfoLoader cacheConnectionHandle;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Each tick flips the time view's visibility. Every place that stops the blinker also sets the
	 * view back to VISIBLE, so the time never stays hidden after a blink ends.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (timeCurrentView != null) {
				if (Radio246068.this.blinkVisible) {
					Radio246068.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					Radio246068.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Radio246068.this.blinkVisible = !Radio246068.this.blinkVisible;
			}
		}
	});
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Refreshes the seek bar and time text from the service's position. It posts itself again
	 * after 1000 ms only while the service is playing, so the updates end by themselves once
	 * playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Radio246068.this.audioService != null) {
				// The seek bar reference is dropped in onStop, so it is looked up again here.
				if (Radio246068.this.seekBar == null) {
					Radio246068.this.seekBar = (SeekBar)Radio246068.this.findViewById(R.id.seekbar);
				}
				if (Radio246068.this.seekBar != null) {
					int position = Radio246068.this.audioService.getPosition();
					// A position of -1 means the service has no position; the text then shows
					// "0:00" instead of a formatted time.
					if (position != -1) {
						Radio246068.this.seekBar.setProgress(position);
						Radio246068.this.setTimeText(TimeFormatter.format(position));
					}
					else {
						Radio246068.this.seekBar.setProgress(position);
						Radio246068.this.setTimeText("0:00");
					}
					if (Radio246068.this.audioService.isPlaying()) {
						Radio246068.this.seekBar.postDelayed(Radio246068.this.progressRunnable, 1000);
					}
				}
				else {
					// With no seek bar in the layout, only the time text is updated, and the next
					// tick is posted on the time view.
					int position = Radio246068.this.audioService.getPosition();
					if (position != -1) {
						Radio246068.this.setTimeText(TimeFormatter.format(position));
					}
					else {
						Radio246068.this.setTimeText("0:00");
					}
					if (Radio246068.this.audioService.isPlaying()) {
						Radio246068.this.timeCurrentView.postDelayed(Radio246068.this.progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Handles the player service's broadcasts. Every broadcast is ignored unless the service is
	 * playing this activity's list, so another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
					String stateTag = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of an AudioService.PlaybackState
					// constant; Enum.valueOf throws for a missing or unknown name.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateTag);
					switch (audioState) {
						// While preparing, the title shows the service's text and the pause button
						// appears. The blinking stops and the time resets to 0:00.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							if (timeCurrentView != null && blinker != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing:
							updatePlaybackUi();
							updateControlButtons(true);
							if (timeCurrentView != null && blinker != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// When paused, the play button returns and the time starts blinking.
						case Paused:
							updateControlButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControlButtons(false);
							if (timeCurrentView != null && blinker != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// On stop, the title is blanked unless it is already showing the
							// no_track message, which is left in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
					}
					// After any state change, all rows are redrawn so that per-row playback marks
					// match the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// The position extra defaults to 0 when it is absent.
						int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
					String newText;
					// An empty or missing text shows no_track. While the service is stopped, a
					// title that shows something other than no_track is blanked instead of
					// replaced. Example: stopped, with statusText "Station A" and a new text
					// "Station B", the title becomes "".
					if (nowPlaying == null || nowPlaying.length() == 0) {
						newText = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								newText = nowPlaying;
							}
							else {
								newText = "";
							}
						}
						else {
							newText = nowPlaying;
						}
					}
					setTitleText(newText);
				}
				else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else {
					// An error message replaces the title only when the broadcast carries one.
					if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
						String errorMsg = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
						if (errorMsg != null) {
							setTitleText(errorMsg);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles the playlist manager's broadcasts for load, expand, save and error results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist, before it is replaced below. It stays false
				// when no service is bound, so the later audioService calls are not reached with a
				// null service.
				boolean serviceNeedsPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					serviceNeedsPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				// The repeat mode is always OFF, and shuffle comes from preferences first. Both
				// overwrite whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist other = Radio246068_PlaylistManager.getLoadedPlaylist();
				if (other != null) {
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after the playlist field already holds the new
					// list, because it compares the service's list against that field.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A freshly loaded list is written back to file. The expand path below skips
					// this because loadPlaylist asks the manager to save after expanding.
					savePlaylistToFile();
					if (serviceNeedsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the manager has no stored list, it is asked to build one from the resource
				// arrays.
				loadPlaylist();
			}
			else if ("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceNeedsPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					serviceNeedsPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist other = Radio246068_PlaylistManager.getLoadedPlaylist();
				if (other != null) {
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (serviceNeedsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh spinner that loadPlaylist started, whether or not a playlist
				// came back.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return, the stored request resumes through setRingtoneWithPermission, which checks storage
	 * permission next. Without the settings permission, the stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Dispatches the control-bar buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service always receives this activity's list before play is sent. The
					// track index is the list's current index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only while it is playing this list.
				// Otherwise only the local current index moves and the rows are redrawn, so
				// nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
				// between the two modes and shows a toast for the new one.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist, the
				// starting point is getPlaylistRepeatMode, which is OFF.
				Playlist.RepeatMode previousMode = playlist != null ? playlist.repeatMode : getPlaylistRepeatMode();
				switch (previousMode) {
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
	 * The item id carries the playlist position and the group id carries the action, exactly as
	 * onCreateContextMenu added them. An id of -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 set a ringtone, notification sound or alarm sound. The
				// write-settings permission is checked first, and setRingtoneWithPermission then
				// checks storage permission.
				case 1:
					if (ringtoneAllowed) {
						boolean hasPermission = canWriteSettings();
						if (hasPermission) {
							setRingtoneWithPermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}
					return true;
				case 2:
					if (notificationSoundAllowed) {
						boolean hasPermission = canWriteSettings();
						if (hasPermission) {
							setRingtoneWithPermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}
					return true;
				case 3:
					if (alarmSoundAllowed) {
						boolean hasPermission = canWriteSettings();
						if (hasPermission) {
							setRingtoneWithPermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}
					return true;
				case 4:
					// Shares the item's now-playing text as plain text. If that text is empty, the
					// app name inside the listening_to string is shared instead.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String text = buildNowPlayingText(item1);
								if (text.length() == 0) {
									String name = AppInfo.getAppName(this, accentColor);
									text = getString(R.string.listening_to, name);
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
					}
					return true;
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							// Remembers the item and opens dialog 3. onPrepareDialog for that
							// dialog starts the fetch for this item.
							pendingItem = item1;
							showDialog(3);
						}
					}
					return true;
				// Download-then-play applies only to downloadable items that are not live streams.
				// It builds a PLAY PendingIntent for AudioService with the track index, the
				// playlist id and a nested PendingIntent that reloads the playlist through the
				// manager.
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							// Each PendingIntent gets its own code from RequestCodes.next, so the
							// load and play PendingIntents stay distinct.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = item1.title;
							Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246068_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
							}
							Intent loadIntent = Radio246068_PlaylistManager.createLoadIntent(this, "Radio246068_playlist.json");
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								// The bound cache service is called directly when it is available;
								// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true, service);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item1.uri);
									downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", service);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// Reached only when PendingIntent.getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;
				// Caches the item without playing it, either through the bound service's queue or
				// through a DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								audioCacheService.enqueueDownload(item1.uri);
							}
						}
					}
					return true;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and stop apply only when the service holds this same list and the
					// index is playable. Otherwise the menu action does nothing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				case 18:
					// Resets the stored progress of the item to 0. If the item belongs to the list
					// the service holds, the player is reset too. The rows are redrawn only when
					// something changed.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index);
						boolean changed = false;
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					// Removes the cached copy, through the bound service when present or through a
					// DELETE intent otherwise.
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item1.uri);
								startService(deleteIntent);
							}
							else {
								audioCacheService.removeCachedFile(item1.uri);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Builds the controls and list, restores saved state, decides on auto-play, and starts or
	 * builds the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean showingInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio246068_activity_title);
		// Inflates the radio controls into the music_controls stub. With View.NO_ID, the inflated
		// view keeps the id from its own layout.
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
		// These four views are not null-checked, so the layout must contain every one of them.
		for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppId(this);
		}
		// Restores dialog and toolbar state. A saved pendingItem means a track-info fetch was
		// running, and showingInfo records that for the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto-play requests are honoured only on a fresh creation, never on re-creation.
			// Example: a launch from a notification with no saved state leaves autoPlayTrack at
			// its extra but autoPlayPending false.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// If the manager is already loading, no second load is started; only the flags are
		// restored, and the spinner is shown if the manager is expanding.
		boolean isLoading = Radio246068_PlaylistManager.isLoading(this);
		if (!isLoading) {
			// Tracks listed in the resource arrays make the list come from the manager's stored
			// file, with the refresh action enabled. Otherwise the list is built in memory and
			// shown immediately.
			playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246068_track_types, R.array.Radio246068_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day. The value becomes zero while the track-info dialog is
				// showing or a fetch was running.
				long maxAge = 86400000L;
				if (showingTrackInfo || showingInfo) {
					maxAge = 0;
				}
				Intent managerIntent = new Intent("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.LOAD", null, this, Radio246068_PlaylistManager.class);
				managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246068_playlist.json");
				managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(managerIntent);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio246068/radio_playlist_23";
				expander = expander.withResources(this, R.array.Radio246068_track_files, R.array.Radio246068_track_titles, R.array.Radio246068_track_descriptions, R.array.Radio246068_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246068_track_types, R.array.Radio246068_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio246068_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the colours from the toolbar theme.
		applyToolbarColor(-1);
	}
	/**
	 * Dialog 2 shows the track details and dialog 3 shows a progress spinner while those details
	 * are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = ((LayoutInflater)LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Radio246068.this.showingTrackInfo = false;
					}
				})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						Radio246068.this.showingTrackInfo = false;
					}
				})
					.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the running fetch and calls
						// removeDialog(3), so the next request creates a fresh dialog and
						// onPrepareDialog starts a new fetch.
						if (Radio246068.this.pendingTask != null) {
							Radio246068.this.pendingTask.cancel(true);
							Radio246068.this.pendingTask = null;
							Radio246068.this.pendingItem = null;
							Radio246068.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is always an action icon when enabled, and is removed from the menu otherwise.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for playlists from resource arrays. If a spinner start was
		// requested before the menu existed, startProgressWhenReady replays it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onDestroy()
	{
		// Cancels any running track-info fetch so that it cannot post results to a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result = false;
		switch (id) {
			case R.id.refresh:
				// The scroll position is saved before the reload, so refreshPlaylistView can
				// return to it when the expanded list arrives.
				savePlaylistState();
				loadPlaylist();
				String eventName = getAnalyticsEventName();
				String activityName = getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				Intent intent = null;
				String text = "";
				// The share text comes from the service's now-playing text plus the current item's
				// URI. If the service has no track, the text comes from the list's current item.
				// If that is also empty, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					text = buildNowPlayingText(item1);
				}
				if (text.length() == 0) {
					String name = AppInfo.getAppName(this, accentColor);
					text = getString(R.string.listening_to, name);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the scroll position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch that will later fill
	 * those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional field hides its heading, divider and text when empty, so the
				// dialog shows only the details that are present.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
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
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
								// Restoring the scroll position is posted so that it runs after
								// the dialog has laid out its new text.
								scrollView.post(new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, Radio246068.this.trackInfoScrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					// For a live stream, the fetch is skipped when its URI equals lastBadHtml, and
					// the dialog shows the item with empty Shoutcast data instead.
					if (item.type.isLiveStream()) {
						String html = item.uri;
						boolean modified = isDifferentFromLastHtml(html);
						if (modified) {
							pendingItem = item;
							Radio246068$15 listener = new Radio246068$15(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							pendingTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingItem = item;
						Radio246068$16 listener = new Radio246068$16(this, item);
						// A bundled asset is opened relative to the playlist folder. Example: URI
						// "a.mp3" with folder "Radio246068/radio_playlist_23" opens
						// "Radio246068/radio_playlist_23/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : "Radio246068/radio_playlist_23";
								if (folder != null && !folder.equals("")) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio246068$17(this, item));
								}
							}
						}
						else {
							HttpInfoTask httpTask = new HttpInfoTask(listener);
							pendingTask = httpTask;
							httpTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// If dialog 3 is shown with no pending item, a Radio246068$18 runnable is
					// posted instead of starting a fetch.
					if (handler != null) {
						handler.post(new Radio246068$18(this));
					}
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 are the groups that setRingtoneWithPermission passed to
	 * requestPermissions. pendingRingtoneType supplies the track index, and the pending fields are
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}
	/**
	 * Builds the per-track menu, using the row position as each item's id and the action as its
	 * group id; onContextItemSelected reads them back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				MenuItem infoItem = menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The cache entries depend on the item's state: a cached file offers removal; a queued
			// or downloading item offers cancel; anything else offers download-and-play and
			// add-to-cache.
			if (item != null && item.isDownloadable() && audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
				if (audioCacheService.hasCachedFile(item.uri)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
				} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_add_to_cache);
				}
			}
		}
	}
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String activityName = getActivityTitleForAnalytics();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being re-created; onPause clears the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the track-info dialog state and refresh flags under the same keys that onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while it is showing; otherwise the key is
		// left out and onCreate reads 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds both services and registers the three local receivers, each at most once until onStop
	 * undoes it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// The flag is set right after bindService, before the connection arrives, so a second
			// onStart does not bind again and onStop still unbinds.
			cacheServiceBound = true;
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Does nothing until audioService is set, and then only if the service is playing this
		// list.
		updatePlaybackUi();
	}
	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only for resource-array lists, and only when the manager is not
		// already saving.
		if (playlistExpandable && !Radio246068_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		// The sync task is cancelled before the cache service is unbound, because its loop reads
		// audioCacheService.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (blinker != null) {
			blinker.stop();
		}
		// Cached view references are dropped so that setTitleText and progressRunnable look them
		// up again after a restart.
		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner and clears any deferred start.
		stopRefreshProgress();
	}
	@Override
	protected void onToolbarSwatchReady(int tintColor, int textColor)
	{
		// A tint of -1 leaves the controls background unchanged, while the text colour is still
		// applied.
		if (tintColor != -1) {
			toolbarColor = tintColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio246068_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * Fills the trackInfo fields from the item and the optional Shoutcast data, then shows dialog
	 * 2. The work is posted on the handler, which was created with the activity, so it runs on the
	 * main thread whatever thread calls this.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem reference = item;
			final ShoutcastInfo shoutcastInfo = info;
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					// Null or ShoutcastInfo.empty() means there is no stream data. In that case
					// the title is just the item title and the Shoutcast section is blank, so it
					// is hidden.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = reference.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						// A song title is added below the station title after one blank line.
						// Example: "Station A", a line separator twice, then "Song B".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = reference.title + newline + newline + shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = reference.title;
						}
						// Builds five lines: online or offline status; current and unique
						// listeners; peak listeners; maximum listeners; bitrate.
						String stringPrefix = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = stringPrefix + newline + getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + newline
						                                                   + getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(shoutcastInfo.peakListeners)}) + newline + getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(shoutcastInfo.maxListeners)}) + newline
						                                                   + getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(shoutcastInfo.bitrate)});
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = reference.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(reference.uri);
				}
			});
		}
	}
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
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
	 * The same listener receives both the positive and the negative button, so it must tell them
	 * apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	// True when the stream address differs from the last one whose page could not be parsed.
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	/**
	 * Chooses the foreground colour for the controls and tints the play, pause and stop icons and
	 * the title and time text. -1 takes the toolbar theme's primary colour if the theme attribute
	 * resolves; otherwise currentColor keeps its previous value.
	 */
	private void applyToolbarColor(int color)
	{
		int textColor = color;
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
				textColor = toolbarTextColor;
				currentColor = textColor;
			}
		}
		else {
			currentColor = color;
		}
		toolbarColorAlt = currentColor;
		// toolbarColorAlt is the theme's secondary colour when the theme resolves, and falls back
		// to currentColor otherwise.
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			int altColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), currentColor);
			toolbarColorAlt = altColor;
		}
		int pViewId = R.id.play;
		ImageView pView = (ImageView) findViewById(pViewId);
		if (pView != null) {
			pView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		pViewId = R.id.pause;
		pView = (ImageView) findViewById(pViewId);
		if (pView != null) {
			pView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		pViewId = R.id.track_title;
		TextView tView = (TextView) findViewById(pViewId);
		if (tView != null) {
			tView.setTextColor(currentColor);
		}
		pViewId = R.id.time_current;
		tView = (TextView) findViewById(pViewId);
		if (tView != null) {
			tView.setTextColor(currentColor);
		}
		pViewId = R.id.stop;
		pView = (ImageView) findViewById(pViewId);
		if (pView != null) {
			pView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	// Checks whether the cache service still has the downloaded file on disk.
	static boolean isCachedFile(Radio246068 activity, String file)
	{
		return activity.audioCacheService != null && file != null && file.length() > 0
			&& new File(activity.audioCacheService.getCachedPath(file)).exists();
	}
	/**
	 * Stores the first fully visible row (0 when none is fully visible) together with the list's
	 * player state and current index. restoreScrollPosition reads "listIndex" back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int scrollPosition = 0;
			if (firstVisible != -1) {
				scrollPosition = firstVisible;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name, for use in error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		String ringtoneTypeName = getString(id);
		return ringtoneTypeName;
	}
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat settings are stored in the shared file
		// "com.mivorio.dev516441.app867202.AudioActivity".
		String appPackageName = "com.mivorio.dev516441.app867202";
		return getSharedPreferences(appPackageName + ".AudioActivity", 0);
	}
	/**
	 * The saved PLAYLIST_MODE preference wins and must be a ShuffleMode constant name. Without it,
	 * the mode comes from the playlist, then from the service, and finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode getPlaylistRepeatMode()
	{
		// Always OFF, so every load and expand starts with repeat off.
		return Playlist.RepeatMode.OFF;
	}
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. It first registers an
	 * empty-based list built with the same folder, id and modes, and sends EXPAND with
	 * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void loadPlaylist()
	{
		String managerAction = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.EXPAND";
		String playlistFileName = "Radio246068_playlist.json";
		Intent managerIntent = new Intent(managerAction, null, getApplicationContext(), Radio246068_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio246068/radio_playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist loadedPlaylist = expander.build();
		Radio246068_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246068_track_files);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246068_track_titles);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246068_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246068_track_types);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", playlistFileName);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshProgress();
	}
	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls. It then
	 * restores the scroll position and runs any pending auto-play once both the list and the
	 * service exist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
		if (viewAdapter == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246068);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist == null || audioService == null)
			return;
		boolean done = false;
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Plays only when the service is stopped, or paused on a different list. A track paused
			// on this list is left paused.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			done = true;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			done = true;
		}
		// autoPlayPending is cleared whenever either request was considered, so a request is never
		// retried on a later refresh.
		if (done) {
			autoPlayPending = false;
		}
	}
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}
	/**
	 * Without the refresh menu item yet, the start is deferred through startProgressWhenReady, and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Sets the list's current index first, then sends PLAY for that index. Nothing is sent when
	 * the adapter has no item at the index or no service is bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the service's new
			// now-playing text, since it sets the title only when this reference is null.
			trackTitleView = null;
			// If the player is not yet bound, the play intent is also used to bind; the connection
			// callback then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	/**
	 * Updates the UI only while the service is playing this list. The progress loop starts only
	 * while it is actually playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updateControlButtons(isPlaying);
		}
	}
	private void setTitleText(String title)
	{
		// statusText is stored even when the title view is missing, so the text survives in saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void setTimeText(String time)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	private void updateControlButtons(boolean isPlaying)
	{
		// The pause button replaces the play button only while the service is playing this list;
		// in every other case play is shown.
		boolean showingPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Registers the current list with Radio246068_PlaylistManager.setLoadedPlaylist, then sends
	 * SAVE with the playlist file name.
	 */
	private void savePlaylistToFile()
	{
		String managerAction = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.SAVE";
		String playlistFileName = "Radio246068_playlist.json";
		Intent managerIntent = new Intent(managerAction, null, this, Radio246068_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", playlistFileName);
		Radio246068_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent);
	}
	// Keeps the current track position when the service already plays an equivalent playlist, then hands the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() runs before the lists are compared.
				Playlist.prepare();
				// If the service's list equals the activity's list, the index handover is skipped.
				// If the service holds an unrelated list, the method returns without handing
				// anything to the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is kept only if it still points at the item
					// being played. Otherwise that item is looked up in the new list, first by
					// item and then by URI. Example: playing item at index 4 of the old list,
					// found at index 2 of the new one, so index 2 is used.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state into the new list, so the rows show the
				// correct state at once.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and that ringtone use is on a phone device. Each failed check
	 * shows its own toast. Only then is SetRingtoneService started with the item, folder and type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (isExternalStorageMounted() == false) {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String ringtoneName = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
					return;
				}
				if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Updates the shuffle mode on both the local and the service playlist, and saves it as
	 * PLAYLIST_MODE, which getPlaylistMode reads first. The toast is shown only for a non-empty
	 * message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String modeText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0) {
			showToast(modeText);
		}
	}
	/**
	 * Applies the mode to the service and the local list, and saves it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone device; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean writable = Environment.MEDIA_MOUNTED.equals(state);
		return writable;
	}
	/**
	 * Formats an item as its title with whichever of album, artist and year are present in
	 * parentheses, followed by a space and the URI if the item has one. Without a title, the URI
	 * alone is used. The result is wrapped in the listening_to string. Example: title "Song",
	 * album "A", no artist, year "1999" gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					String extras = title + " (";
					if (haveAlbum) {
						extras = extras + album;
						if (haveArtist) {
							extras = extras + ", " + artist;
						}
						if (haveYear) {
							extras = extras + ", " + year;
						}
					}
					else if (haveArtist) {
						extras = extras + artist;
						if (haveYear) {
							extras = extras + ", " + year;
						}
					}
					else if (haveYear) {
						extras = extras + year;
					}
					extras = extras + ")";
					title = extras;
				}
				result = title;
				if (item.hasUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}
	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If already granted, groups 1 to 3
	 * map to the ringtone, notification and alarm types, the ringtone is set, and the pending
	 * fields are cleared. Otherwise a permission request is made with the group as its request
	 * code, so onRequestPermissionsResult can map it back.
	 */
	private void setRingtoneWithPermission(int permissionRequest, int index)
	{
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = index;
		int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (readPermission == PackageManager.PERMISSION_GRANTED) {
			int ringtoneType;
			switch (permissionRequest) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(index, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(index, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(index, ringtoneType);
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
			return;
		}
		boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (shouldShow) {
			String message = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					// -1 is DialogInterface.BUTTON_POSITIVE and asks for the permission. -2,
					// BUTTON_NEGATIVE, and any other value drop the stored request.
					switch (which) {
						case -1:
							ActivityCompat.requestPermissions(Radio246068.this, new String[]
							{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingPermissionRequest);
							break;
						case -2:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			};
			showPermissionDialog(message, listener, cancelListener);
		}
		else {
			ActivityCompat.requestPermissions(this, new String[]
			{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			permissionRequest);
		}
	}
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android M, apps hold the write-settings permission without asking, so the check
		// always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	/**
	 * Stores the request and explains why the permission is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from there.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int index)
	{
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case -1: {
							Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							grantIntent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
							startActivityForResult(grantIntent, 50);
							break;
						}
					case -2:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}
}
