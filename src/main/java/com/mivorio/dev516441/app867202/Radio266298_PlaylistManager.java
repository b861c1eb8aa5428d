/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a file through
 * Playlist.PlaylistLoader and can reject it as stale. The result goes into a static field that
 * expansion and saving later read and replace. Expansion builds a new playlist from string-array
 * resources named in the intent, then may save it. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can answer from any context. A cancel intent is caught in onStartCommand on the main thread so
 * it can stop work already running on the worker.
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

public class Radio266298_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.mivorio.dev516441.app867202.Radio266298.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_SAVE_ERROR = ACTION_BASE + "broadcast.ERROR";

	private static final String PLAYLIST_MANAGER_STATUS = "com.mivorio.dev516441.app867202.Radio266298.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Shared by all instances and by the static getter and setter; onHandleIntent replaces it only
	 * after a successful load or expansion, so a failed request leaves the previous playlist in
	 * place.
	 */
	private static Playlist loadedPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker; nothing in this class sets
	 * it back to false, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Radio266298_PlaylistManager() {
		super("Radio266298_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static Intent createLoadIntent(Context context,
								   String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio266298_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so a playlist read
		// through this intent is used however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough. Otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND
	 * or ERROR_LOADING. If the loader was cancelled or failed without throwing, status stays
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so the time spent loading counts toward the
				// age.
				long thisTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a negative age means the clock was rolled back
                    long ageMillis = thisTime - loader.timestamp; // in ms
                    // now check if too old to use
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Example: maxAgeMillis 1000, thisTime 5000 and timestamp 3500 give an age
                        // of 1500, which is over the limit, so the result stays null.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * Writes through a PlaylistLoader that wraps the given playlist. A null playlist, a null or
	 * empty filename, or an IOException each end as ERROR_SAVING with an error broadcast carrying
	 * the filename; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			// status must be set before broadcastError, because broadcastError copies
			// status.name() into the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step: the field feeds broadcast extras and
	 * onDestroy, and the preference feeds the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a static query made right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Used for every failure and cancel, not only save errors. All of these share the one ERROR
	 * action, so receivers tell them apart by the STATUS extra, plus the filename or playlist id
	 * when either is not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * EXPANDING counts here too, since an expand request can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored enum name
	 * back into a PlaylistStatus.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_STATUS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * stop loading or expanding, but let a save in progress finish.
		 */
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// The loader is marked cancelled by setting its state directly; the worker checks
			// isCancelled after load returns.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio266298_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored before any check, so isLoading stays true from here until a
				// final status replaces it.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms (24 hours).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = null;
					pl = loadPlaylist(filename, maxAgeMillis);
					// if cancelled during load do not broadcast a load event
					if (cancelled
							|| ((loader != null && loader.isCancelled()) || (expander != null && expander
							.isCancelled()))) {
						// The cancel test comes before the pl test, so a cancel wins even when a
						// playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						Intent loadEvent = null;
						if (pl != null) {
							loadEvent = new Intent();
							loadEvent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadEvent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so a receiver calling
							// getLoadedPlaylist gets this playlist.
							Radio266298_PlaylistManager.loadedPlaylist = pl;
							loadEvent.putExtra(EXTRA_FILENAME, filename);
							loadEvent.putExtra(EXTRA_PLAYLIST_ID,
									pl.id);
							broadcastManager.sendBroadcast(loadEvent);
						}
					} else {
						Intent loadEvent = new Intent();
						loadEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left, such as STALE or NOT_FOUND,
						// or still LOADING if the loader failed without throwing.
						loadEvent.putExtra(EXTRA_STATUS, status.name());
						loadEvent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadEvent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (Radio266298_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String filename = null;
				Playlist newPlaylist = null;

				// will be saved to this filename if saving enabled
				boolean save = false;

				// Expansion starts from the last loaded or expanded playlist; with none, it ends
				// as ERROR_EXPANDING with no id.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {

					String originalPlaylistId = currentPlaylist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so save can be true; savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}

					// A cancel received before this point ends the request here, without building
					// an expander.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {

						if (currentPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {

								expander = new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.folder);

								if (expander != null) {

									String[] files = resources
											.getStringArray(filesId);
									String[] titles = resources
											.getStringArray(titlesId);
									String[] descriptions = resources
											.getStringArray(descriptionsId);
									String[] trackTypes = resources
											.getStringArray(trackTypesId);

									// copy in all the properties not set by
									// constructor
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.description = currentPlaylist.description;

									newPlaylist = currentExpander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}

					// if cancelled during expansion do not broadcast an
					// expand event
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);

					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist first; then it replaces
						// loadedPlaylist, and PLAYLIST_EXPANDED carries only the new id.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent expandEvent = new Intent();
							expandEvent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandEvent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Radio266298_PlaylistManager.loadedPlaylist = newPlaylist;
							expandEvent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(expandEvent);
						}

						if (save) {
							// Saving runs after the expand broadcast, so receivers see EXPANDED
							// before SAVED or the error broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; the playlist saved is whatever
				// loadedPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// on cancel, mark cancelled, stop any load or expansion and stop
		// the service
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
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent matches no action
		// for it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
