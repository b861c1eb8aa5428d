/*
 * Owns one MediaPlayer and the current Playlist, and turns start commands into play, pause, stop,
 * next and previous. Every change of playback state goes through setState, which mirrors it into
 * the playlist, reposts the foreground notification unless stopped, and sends a local broadcast.
 * Track, now-playing text and error changes have their own broadcasts. Starts and player callbacks
 * run on the main thread, and the static hooks post there. A start for a playlist that is not here
 * sends its load intent and waits until that playlist is reported loaded or expanded.
 */
package com.mivorio.dev516441.app867202;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a station gives it through MediaPlayer, in the foreground with a notification
 * carrying its controls, and tells the stations what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing covers the time between prepareAsync and onPrepared.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev516441.app867202.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static hooks. */
	private static volatile AudioService instance;

	/** The kind of player the last start asked for; sent back with each state change. */
	public int playerType;

	/**
	 * Bound to the main looper, so adoptPending's work runs on the same thread as starts and
	 * player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean autoPlay;
	/** A playlist asked for by id that is not here yet, and the track to play once it is. */
	private String pendingPlaylistId;
	/**
	 * Kept as the start gave it, -1 included; adoptPending passes it to play unchanged.
	 */
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared in onDestroy only while it still points at this service, so a newer instance is
		// not wiped.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android O; on older versions NotificationCompat ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing. Every start returns START_NOT_STICKY, so the system does not
		// restart the service after killing it.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the last player type stays.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The start is deferred only when it gives an id that differs from the current
			// playlist's and comes with a load intent; otherwise the id is ignored.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
				// The playlist is not here, e.g. after a download finished with its screen gone:
				// its manager loads it and onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, and nothing plays.
					pendingPlaylistId = null;
				}
			} else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
				resume();
			} else {
				// For example, no index with a current index of -1 gives Math.max(-1, 0) = 0, the
				// first track. With no playlist the result is -1, which play reports as no track.
				play(index != -1 ? index : playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			resetPlayer();
		} else if (ACTION_NEXT.equals(action)) {
			// A false return leaves playback as it is; a true one plays whatever index the
			// playlist now holds.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing here frees the player even when no stop command came.
		releasePlayer();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	/**
	 * A playlist manager loaded a playlist; a start waiting for it plays its track now.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		adoptPending(loaded);
	}

	/**
	 * A playlist manager expanded a playlist; a start waiting for it plays its track now.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		adoptPending(expanded);
	}

	private static void adoptPending(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		// Posted so the pending fields are read and cleared only on the main thread. A loaded
		// playlist with another id is ignored.
		service.handler.post(new Runnable() {
			@Override public void run() {
				if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					// setPlaylist may already have started the playlist's current track under
					// autoPlay; play then restarts with the pending index.
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Starts only when autoPlay is on, the playlist has a current index and nothing is under
		// way. Otherwise the player is untouched, though getCurrentItem now reads the new
		// playlist.
		if (autoPlay && playlist != null && playlist.getCurrentIndex() != -1 && state == PlaybackState.Stopped) {
			play(playlist.getCurrentIndex());
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Whether a playlist given by setPlaylist starts playing at once.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With no playlist, the mode is dropped rather than kept for the next one.
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is under way: preparing, playing or paused.
	 */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * Playing a track from the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// Preparing and paused tracks never count as streaming.
		return isPlaying() && item != null && !item.isAsset();
	}

	/**
	 * The current track, or null.
	 */
	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The position in milliseconds, or -1 when no track is playing or paused.
	 */
	public int getPosition() {
		// Preparing also gives -1, so the player is queried only after onPrepared or while paused.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getCurrentPosition() : -1;
	}

	/**
	 * Stops playback and releases the player.
	 */
	public void resetPlayer() {
		releasePlayer();
		// setState posts no notification for Stopped, so the one removed here stays gone.
		stopForeground(true);
		setState(PlaybackState.Stopped);
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// When there is no playlist or getItem gives null, this returns before the current player
		// is touched, so whatever plays keeps playing.
		if (item == null) {
			sendError(getString(R.string.no_track));
			return;
		}
		releasePlayer();
		// The index is set before the broadcast, so receivers reading the playlist see the new
		// track.
		playlist.setCurrentIndex(index);
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
				.putExtra(EXTRA_TRACK_INDEX, index).addCategory(Intent.CATEGORY_DEFAULT));
		setNowPlayingText(item.title);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset tracks are relative to the playlist's folder: folder x and uri a.mp3 open
				// x/a.mp3. A null or empty folder opens the uri as it is.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Set before prepareAsync, so the notification and broadcast show the track loading;
			// onPrepared moves it to Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track, item.title));
		}
	}

	private void pause() {
		// Pausing from any other state does nothing. A pause sent while preparing is therefore
		// lost, and the track starts once prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// The broadcast carries the paused position in milliseconds.
			broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
					.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()).addCategory(Intent.CATEGORY_DEFAULT));
		}
	}

	private void resume() {
		// Reached only from Paused, which pause sets while a player exists.
		player.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end of a track the playlist decides whether another follows; if not, the service
		// stops and leaves the foreground.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			resetPlayer();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = getCurrentItem();
		// The item is read before the reset clears the state. Returning true tells MediaPlayer the
		// error is handled, so onCompletion is not also called.
		resetPlayer();
		sendError(getString(R.string.error_playing_track, item != null ? item.title : ""));
		return true;
	}

	private void releasePlayer() {
		if (player != null) {
			// The player is released and nulled together, so a second call does nothing.
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		if (newState != PlaybackState.Stopped) {
			// Every state but Stopped reposts the notification, which swaps the play and pause
			// buttons.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType)
				.addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void setNowPlayingText(String text) {
		// A null title is stored as empty, so the notification and getter never see null.
		nowPlayingText = text != null ? text : "";
		broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void sendError(String message) {
		// The message replaces the now-playing text but sends no now-playing broadcast;
		// getNowPlayingText and the next notification show it.
		nowPlayingText = message;
		broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, message).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private PendingIntent serviceIntent(String action, int requestCode) {
		// Each button has its own action and request code, and FLAG_IMMUTABLE keeps the intent as
		// built.
		return PendingIntent.getService(this, requestCode, new Intent(action, null, this, AudioService.class),
				PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The now-playing title with previous, play or pause, next and stop; a tap opens the station,
	 * whose class name is its playlist's id.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOnlyAlertOnce(true)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), serviceIntent(ACTION_PREVIOUS, 1));
		// Paused shows play; Preparing and Playing show pause.
		if (state == PlaybackState.Paused) {
			builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), serviceIntent(ACTION_PLAY, 2));
		} else {
			builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), serviceIntent(ACTION_PAUSE, 3));
		}
		builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(ACTION_NEXT, 4))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(ACTION_STOP, 5));
		try {
			// A null playlist, or an id that is not a class, ends in the catch and leaves the
			// notification with no tap action.
			Intent open = new Intent(this, Class.forName(playlist.id)).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (ClassNotFoundException | RuntimeException e) {
			// A playlist that is no screen's opens nothing.
		}
		return builder.build();
	}
}
