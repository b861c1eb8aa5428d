/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Every step records
 * a PlaylistStatus in a volatile field and in SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read progress from any ContextWrapper. A successful load or expand
 * stores the playlist in a static field, and EXPAND and SAVE work on that field, so a LOAD or
 * setLoadedPlaylist call must come first. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the service and cancels whichever loader or expander is in use.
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

public class Radio246068_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand before it
	 * is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and result broadcasts: FILENAME and PLAYLIST_ID appear
	 * in both, STATUS only in broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.broadcast.ERROR";

	// Persistent storage
	private static final String PREF_FILE_NAME = "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager";
	/**
	 * The stored value is the enum constant's name(), which readStatus turns back into a constant
	 * with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each request replaces loader or expander; they stay in fields so CANCEL and onDestroy can
	 * reach the one currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getLoadedPlaylist after the service stops.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio246068_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio246068_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; a max age of 0 turns off the staleness check in
		// loadPlaylist and overrides the one-day default used when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
					Radio246068_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads the playlist from the given file.
	 * @param filename Name of the file to load.
	 * @param maxAgeMillisecs Maximum age before the playlist counts as stale; 0 disables the check.
	 * @return Loaded Playlist, null if it couldn't be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age counts from the start of the
				// request; for example a timestamp 2000 ms before now with a maximum of 1000 gives
				// age 2000 and status STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale;
					// with maxAgeMillisecs 0 every successful load is treated as fresh.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) { // it's over max age
						setStatus(PlaylistStatus.STALE);
					}
					else { // loaded and fresh
						// Only a fresh playlist is read and passed on; a stale, cancelled or
						// failed load returns null, and the last two leave the status as it was.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The returned string matches the start of this class's action and broadcast names.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev516441.app867202.Radio246068.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD request.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast and nothing is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field while status is SAVING, so onDestroy leaves this write
		// running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			// On success the status becomes SAVED before the broadcast, so receivers that read the
			// stored status see the finished state.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Every change is persisted at once, so the static status checks in other components see it
	 * without access to this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the status is stored before any
		// broadcast that follows.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is whatever setStatus recorded just before, which tells receivers which
		// step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true if the stored status is EXPANDING
	 * @param context context used to read the stored status
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the last loaded or expanded playlist
	 * @return the last loaded or expanded playlist, or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if the stored status is LOADING or EXPANDING
	 * @param context context used to read the stored status
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the stored status is SAVING or EXPANDING
	 * @param context context used to read the stored status
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that names no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, 0);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from onHandleIntent rely on this being set; onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled on destroy but a save in progress is left to finish; an active
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) { // don't abort saving
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the maximum age is one day in milliseconds; createLoadIntent
			// always sets 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over the result: if the flag is set or the loader or the last
			// expander reports cancelled, the request ends as CANCELLED_LOADING even when a
			// playlist was read.
			if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed
			// load, and it goes out in EXTRA_STATUS.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before the broadcast, so a receiver calling
				// getLoadedPlaylist gets this playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever playlist is stored; with none stored the request ends as
			// ERROR_EXPANDING with no filename or id in the broadcast.
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				Playlist expanded = null;
				String playlistId = playlist.id;
				final int filesResId	= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag is true and the filename is not empty; a null
				// filename passes this test and then fails in savePlaylist as ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the id and folder, and category, image URL and
						// description are copied over so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							// Each resource id names a string array; the four arrays are passed to
							// expand in this order.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.category = playlist.category;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander takes precedence over any result it built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = expanded ;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the stored playlist; savePlaylist sets SAVING again and reports an error if
			// nothing is stored.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent intents wait behind the current request, so cancelling here reaches a
		// request already running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf requests that the service stop, after which onDestroy runs.
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass, so it also reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
