/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, keeping the
 * current playlist in a static field that callers read through getPlaylist and setPlaylist. Each
 * action records a PlaylistStatus in private shared preferences through setStatus, so the static
 * isLoading, isSaving and isExpanding checks can read it from any ContextWrapper without binding
 * to the service. Outcomes go out as local broadcasts, and successful loads and expansions also
 * notify AudioService. A CANCEL intent is caught in onStartCommand on the main thread, which marks
 * the current loader and expander; the worker checks them after each step.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio246066_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; replaced only after a successful load or
	 * expansion, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
	 * worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Only set, never cleared, in this class, so after a CANCEL every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last status written to preferences; the error and not-loaded broadcasts report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio246066_PlaylistManager() {
		super("Radio246066_PlaylistManager");
	}

	/**
	 * The max age of 0 means no age limit in loadPlaylist; an intent without that extra gets one
	 * day (86400000 ms) in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.LOAD", null,
				context, Radio246066_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// A positive maxAgeMillis rejects a saved playlist older than that age.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field before load starts so that a CANCEL arriving mid-load can reach this
		// loader.
		this.playlistFile = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader file = this.playlistFile;
		Playlist loaded = null;
		if (file != null) {
			PlaylistStatus failure;
			try {
				// The time is taken before loading, so age is measured from the start of the load;
				// e.g. timestamp 1000 and now 5000 give age 4000, which is rejected when
				// maxAgeMillis is 3000.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// A cancelled or failed loader returns null without setting a status, so the
				// status stays LOADING and onHandleIntent decides what to report.
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					long age = now - this.playlistFile.timestamp;
					// A negative age means the saved timestamp is later than now; with a limit
					// set, that also counts as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return loaded;
					}
					loaded = this.playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				}
				return loaded;
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND and any other I/O error gives ERROR_LOADING; both
				// paths return null.
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return loaded;
	}

	/**
	 * Prefix shared by this service's action and broadcast names, but not by its extra keys, which
	 * use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		Radio246066_PlaylistManager.playlist = playlist;
	}

	private void savePlaylist(Playlist toSave, String filename) {
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(toSave);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field serves broadcasts from this instance; the preference copy serves the static status
	 * checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Mode 0 keeps the preferences private to the app, and commit() blocks the worker thread until
	 * the value is stored.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager",
				0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws if the stored string names no
	 * PlaylistStatus.
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager",
				0);
		return sharedPreferences != null && sharedPreferences.contains("STATUS")
				? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : current;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast helper
		// depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless the status is SAVING, in which
		// case it is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so a LOAD, EXPAND or SAVE never
		// overlaps another.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so a CANCEL arriving mid-load
					// overrides its result with CANCELLED_LOADING.
					if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())
							&& (this.builder == null || !this.builder.isCancelled())) {
						// A null result (stale, not found, I/O error or failed loader) leads to
						// PLAYLIST_NOT_LOADED carrying the status that loadPlaylist left.
						if (loaded != null) {
							if (loaded != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory("android.intent.category.DEFAULT");
								Radio246066_PlaylistManager.playlist = loaded;
								loadedIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
										filename);
								loadedIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID",
										loaded.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
							return;
						}
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// Builds a new playlist from the current one plus four parallel string-array
			// resources, keeping its id, folder, author, image URL and category.
			if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = Radio246066_PlaylistManager.playlist;
				if (current != null) {
					String playlistId = current.id;
					boolean saveAfterExpanding = false;
					// All four resource ids are needed, because getStringArray is called on each;
					// 0 is the default when an extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						saveAfterExpanding = true;
					}
					Playlist expanded;
					// A CANCEL received before expansion began stops here, before anything is
					// built.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
						expanded = null;
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.builder = new Playlist.PlaylistExpander(current.id, current.folder);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistBuilder = this.builder;
								playlistBuilder.author = current.author;
								playlistBuilder.imageUrl = current.imageUrl;
								playlistBuilder.category = current.category;
								expanded = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// Checked after building, so a cancel during expansion discards the result
					// even when it is not null.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					// On success AudioService is told first, then the static playlist is replaced
					// and PLAYLIST_EXPANDED is sent, and only then does the optional save run.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							Radio246066_PlaylistManager.playlist = expanded;
							expandedIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					return;
				}
				// With no current playlist there is nothing to expand, so the error carries
				// neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Saves whatever is in the static playlist; if that playlist or the filename is null,
			// the result is ERROR_SAVING.
			if ("com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio246066_PlaylistManager.playlist,
						intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME"));
				return;
			}
			// cancelling is handled in onStartCommand
			"com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is busy instead of waiting its turn behind other intents.
		if (intent != null && "com.mivorio.dev516441.app867202.Radio246066.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			// Requests the service stop; onDestroy then checks the loader and the expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
