/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the rest of the process through local broadcasts. Every step records
 * a PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from other components without a running instance. Loaded and
 * expanded playlists are kept in the static currentPlaylist, which EXPAND and SAVE read, so an
 * EXPAND only does work after a playlist has been loaded or set. A CANCEL is acted on in
 * onStartCommand on the main thread, which flags the worker's loader and expander while they run.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio246063_PlaylistManager extends IntentService {

	/**
	 * Request actions dispatched by onHandleIntent; getActionPrefix exposes the shared prefix to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio246063" + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev516441.app867202.Radio246063" + ".PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys used both in request intents and in result broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app867202" + ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Preferences file name; PREF_STATUS holds the name of the last PlaylistStatus set.
	 */
	private static final String PREF_PREFIX = "com.mivorio.dev516441.app867202.Radio246063" + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives a service instance within the process; written on a successful load or
	 * expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned by the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 overrides the one-day default in onHandleIntent, and loadPlaylist checks age
	 * only when it is positive, so a playlist loaded this way is never rejected as stale.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Radio246063_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Max age is disabled
		i.putExtra(Radio246063_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, (long) 0);
		return i;
	}

	public Radio246063_PlaylistManager() {
		super("Radio246063_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the age check
	 * passes; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with the
	 * caller's LOADING status left in place when the loader stops without throwing. Example: max
	 * age 86400000 and a timestamp two days old gives an age of 172800000, which exceeds it, so
	 * STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the load, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistAge = now - loader.timestamp;
				if (maxAgeInMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliSecs)) {
					// playlist is stale so fail to load it
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;

	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise SAVING leads to SAVED plus a saved broadcast, or to ERROR_SAVING plus
	 * an error broadcast when the write throws. The loader is replaced so that onDestroy, seeing
	 * SAVING, leaves this write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field is set before anything is sent, because sendErrorBroadcast and the not-loaded
	 * broadcast read it to report the stage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// If status is saved in shared preferences, then we can tell the
		// status later, even when the previous playlist manager has been
		// killed.
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously on the worker thread, so a reader elsewhere sees the
				// new status once this returns.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSaved);
	}

	/**
	 * Receivers tell which stage failed from the status name; filename and playlist id are added
	 * only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion holds back both
	 * kinds of request.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status comes from preferences, not from a live instance; valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		// Defaults to UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so the manager is ready for
		// the first broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt the loader unless it is saving, and cancel the
		// expander if it is still at work.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time in arrival order; actions matching none of the four are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Playlist playlist;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoading reports true while the
			// request runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeInMilliSecs);
			// Cancellation wins over the result: even a loaded playlist is discarded and
			// CANCELLED_LOADING is broadcast. An expander left cancelled by an earlier EXPAND on
			// this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Loading was cancelled or interrupted.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a successful load.
					currentPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				}
			} else {
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed without throwing.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoaded);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			Resources res;

			setStatus(PlaylistStatus.EXPANDING);

			// No use trying to expand if there is nothing to expand!
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// The id is read once up front, so the error broadcasts below name the playlist that
			// was being expanded.
			String playListId = currentPlaylist.id;
			String filename;
			boolean saveAfterExpanding;
			// String-array resource ids read below; each is 0 when its extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty filename; a null filename passes this
			// test, so savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A CANCEL already handled by this instance aborts before any expander is built.
			if (cancelled) {
				// abort expanding
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist == null || (res = getResources()) == null) {
				playlist = null;
			} else {
				// The expander works from the current playlist's id and folder plus the four
				// resource arrays.
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
				if (expander != null) {
					String[] files, titles, descriptions, trackTypes;
					// Set up resources for expander.
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					// Expand according to the resources defined in the current playlist's info.
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				} else {
					playlist = null;
				}
			}
			// A cancel during expansion discards the result and reports CANCELLED_EXPANDING with
			// the source id.
			if (expander != null && expander.isCancelled()) {
				// Expanding was cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playListId);
				return;
			}
			if (playlist != null) {
				// Order on success: EXPANDED, AudioService notified, currentPlaylist replaced and
				// broadcast, then an optional save that moves the status on to SAVING and SAVED.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(playlistExpanded);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playListId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// no-op
		}

	}

	/**
	 * Runs on the main thread before super queues the intent, so a CANCEL flags the loader and
	 * expander while the worker is still busy rather than waiting in the queue. stopSelf then ends
	 * the service, and onDestroy stops whatever is left.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Interrupt whatever the loader is doing so as not
				// to leave resources locked unnecessarily.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
