/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A static loadedPlaylist links the actions: a
 * successful load sets it, an expand reads it and replaces it with the expanded playlist, and a
 * save writes it out, so expand and save need an earlier load. A cancel intent is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after its long steps.
 * Every status change is also committed to shared preferences, so the static isLoading,
 * isExpanding and isSaving helpers can read it from other components.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev516441.app867202.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app867202.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio246053_PlaylistManager extends IntentService {

	final static String ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio246053.PlaylistManager.";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	final static String BCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	final static String EXTRA_PREFIX_WITHOUT_OVERRIDE = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
	final static String EXTRA_STATUS = EXTRA_PREFIX_WITHOUT_OVERRIDE + "STATUS";

	final static String EXTRA_FILENAME = EXTRA_PREFIX_WITHOUT_OVERRIDE + "FILENAME";

	/**
	 * Age limit for a stored playlist: zero or less accepts any age, and when the extra is absent
	 * onHandleIntent uses one day.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_WITHOUT_OVERRIDE + "MAX_AGE_MILLISECS";

	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_WITHOUT_OVERRIDE + "PLAYLIST_ID";

	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX_WITHOUT_OVERRIDE + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_WITHOUT_OVERRIDE + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_WITHOUT_OVERRIDE + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_WITHOUT_OVERRIDE + "TRACK_TYPES_RES_ID";

	/**
	 * Ignored when the filename extra is an empty string; a null filename still passes and the
	 * save then ends in ERROR_SAVING.
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_WITHOUT_OVERRIDE + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so once set every later load or
	 * expand in this instance counts as abandoned.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the last loaded or expanded playlist outlives one service instance and is shared
	 * by all actions.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		String prefix = ACTION_PREFIX;
		return prefix;
	}

	public Radio246053_PlaylistManager() {
		super("Radio246053_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio246053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save under way is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error, and the
	 * status records which case it was. Example: a limit of 86400000 ms and a stored timestamp two
	 * hours before the load started give an age of 7200000, within the limit, so the playlist is
	 * read and the status is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long expiryMilliSecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Holds the age of the stored playlist at load start; a negative age, a
					// timestamp in the future, counts as STALE unless the limit is zero or less.
					long expiryMillis = loadStartMilliSecs - loader.timestamp;
					if ((expiryMilliSecs <= 0) || ((expiryMillis >= 0) && (expiryMillis <= expiryMilliSecs))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlistLoaded = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long loadExpiryMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																	 DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					playlistLoaded = loadPlaylist(filename, loadExpiryMilliSecs);
					// The expander may be left over from an earlier expand, and if it was
					// cancelled this load is abandoned too.
					boolean abandoned = (cancelled || ((loader != null) && loader.isCancelled()) ||
										 ((expander != null) && expander.isCancelled()));
					if (!abandoned) {
						if (playlistLoaded != null) {
							if (playlistLoaded != null) {
								Intent bcast = new Intent();
								bcast.setAction(BCAST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getLoadedPlaylist
								// see the new playlist.
								loadedPlaylist = playlistLoaded;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
								broadcaster.sendBroadcast(bcast);
							}
						} else {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader reported failure without an exception.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistExpanded = null;
				// Reads the static once, so the whole expand works on one playlist even if it is
				// replaced meanwhile.
				Playlist playlistLoaded = loadedPlaylist;
				String prevPlaylistId = null;
				if (playlistLoaded != null) {
					prevPlaylistId = playlistLoaded.id;
					// An absent id stays 0, and getStringArray rejects 0 with
					// Resources.NotFoundException, which is not caught here.
					int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = (("".equals(filename) ? false :
								(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))));

					// A cancel that arrived before this point skips the expansion and sends the
					// error at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistLoaded.id);
					} else if (playlistLoaded != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the id and folder, and the description, image URL
							// and author are copied so the built playlist keeps them.
							expander = new PlaylistExpander(playlistLoaded.id, playlistLoaded.folder);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filenamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlistLoaded.description;
								expander.imageUrl = playlistLoaded.imageUrl;
								expander.author = playlistLoaded.author;
								playlistExpanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					boolean abandoned = (cancelled || ((expander != null) && expander.isCancelled()));
					if (!abandoned) {
						if (playlistExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before loadedPlaylist is replaced, and it
							// receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlistExpanded);
							if (playlistExpanded != null) {
								Intent bcast = new Intent();
								bcast.setAction(BCAST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers read the expanded
								// playlist from getLoadedPlaylist.
								loadedPlaylist = playlistExpanded;
								bcast.putExtra(EXTRA_PLAYLIST_ID,
											   playlistExpanded.id);
								broadcaster.sendBroadcast(bcast);
							}

							// The save runs inside the same request, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlistExpanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, prevPlaylistId);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, prevPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so a later cancel or onDestroy targets this save loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every change goes to preferences, so other components see it through readStatus.
		saveStatusPref("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}

	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev516441.app867202.Radio246053.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is current before the worker
				// continues.
				editor.commit();
			}
		}
	}

	static private PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				context.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246053.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			// With the key absent the result is UNKNOWN; a stored string that is not a constant
			// name makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return ((readStatus(context) == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts here, so during an expand both isLoading and isSaving return true.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status name to tell which step failed; the filename and
		// playlist id are added only when they are not null.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any request is handled, since every broadcast helper uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread so it takes effect while a queued request is
		// still running on the worker thread; the intent still goes to super, and onHandleIntent
		// ignores its action.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
