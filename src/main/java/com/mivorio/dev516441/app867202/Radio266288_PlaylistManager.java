/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the latest result in a static field, and reports each outcome through local broadcasts.
 * onStartCommand catches cancel requests on the main thread, because queued intents wait until the
 * current one finishes. That lets a cancel flag the loader or expander that is already running.
 * Every status change goes through setStatus, which also stores the status name in shared
 * preferences. The static isLoading, isSaving and isExpanding checks read that stored value, so
 * they need no service instance.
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

public class Radio266288_PlaylistManager extends IntentService {
	/**
	 * Shared across the process. It is replaced after a successful load or expand, or through
	 * setCurrentPlaylist, and it is read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * touch it on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the value stored in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on a cancel request and read on the worker thread at the load and
	 * expand checkpoints.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio266288.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev516441.app867202.Radio266288.PlaylistManager";

	public Radio266288_PlaylistManager() {
		super("Radio266288_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
	 * intent uses the saved data however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio266288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * the data isn't stale. Otherwise it returns null, and onHandleIntent picks its broadcast from
	 * the status left here. A cancelled or failed loader that throws nothing leaves the status at
	 * LOADING. AudioService is told about the playlist here, before onHandleIntent stores it as
	 * current.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) {
			return null;
		}
		try {
			long loadStartTime = System.currentTimeMillis();
			loader.load(this, fileName);
			// Only use the result if the loader was neither cancelled nor failed
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Age runs from the loader's timestamp to the start of this load. Example: max age
				// 1000, start 5000 and timestamp 3500 give age 1500, which is over 1000, so the
				// result is STALE and null. A timestamp later than the start gives a negative age,
				// which is also stale.
				long age = loadStartTime - loader.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves through a new loader that wraps the playlist and replaces the loader field; while the
	 * status is SAVING, onDestroy leaves that loader running. A null playlist, a null or empty
	 * file name, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * file name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		Playlist playlist = playlistToSave;
		String saveFileName = fileName;

		if (playlist != null && saveFileName != null && !"".equals(saveFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFileName, null);
	}
	

	/**
	 * Callers that then broadcast an error depend on this running first, because broadcastError
	 * reads the status field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}
		
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor e = sp.edit();
		if (e == null) {
			return;
		}
		e.putString(key, status.name());
		e.commit();
	}
	
	/**
	 * A null file name or playlist id is left out of the intent. The status extra always comes
	 * from the current field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving are
	 * both true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Every stored value in this class is written
	 * from an enum name, so valueOf finds a matching constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, which lets
		// a save finish. A running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time. The load, expand and save branches each set
	 * a starting status and end with a broadcast that describes the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is missing; createLoadIntent always supplies
			// 0.
			final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist loadedPlaylist = null;
			if (fileName != null && !"".equals(fileName)) {
				loadedPlaylist = loadPlaylist(fileName, maxAgeInMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Check it isn't being cancelled or built
			if (cancelled || (loader != null && loader.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (loadedPlaylist != null) {
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = loadedPlaylist;
				result.putExtra(EXTRA_FILENAME, fileName);
				result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(result);
			} else {
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
				// or see LOADING when the loader stopped without an exception.
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(result);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so later changes to the static field don't alter the source
			// during this expand.
			Playlist source = currentPlaylist;
			if (source != null) {
				String playlistId = source.id;
				// Each of these four ids is passed to getStringArray below; an id missing from the
				// intent arrives as 0.
				int expandedPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int expandedPlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int expandedPlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int expandedPlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING; an empty name turns saving off.
				boolean saveAfterExpanding = !"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						playlistBuilder = new Playlist.PlaylistExpander(source.id, source.folder);
						if (playlistBuilder != null) {
							String[] expandedPlaylistFiles = res.getStringArray(expandedPlaylistFilesResId);
							String[] expandedPlaylistTitles = res.getStringArray(expandedPlaylistTitlesResId);
							String[] expandedPlaylistDescriptions = res.getStringArray(expandedPlaylistDescriptionsResId);
							String[] expandedPlaylistTrackTypes = res.getStringArray(expandedPlaylistTrackTypesResId);
							// The expander takes its id and folder from the source, and the
							// source's description and author are set on it before expand and
							// build run.
							Playlist.PlaylistExpander builder = playlistBuilder;
							builder.description = source.description;
							builder.author = source.author;
							expanded = builder.expand(expandedPlaylistFiles, expandedPlaylistTitles, expandedPlaylistDescriptions, expandedPlaylistTrackTypes).build();
						}
					}
				}
				// A cancel flagged on the expander during expand wins even over a non-null result.
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is given the expanded playlist before currentPlaylist is replaced by
				// it.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(result);
				}
				
				// Runs after the expanded broadcast and moves the status on to SAVING, then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, expandedFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; when it is null, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, saveFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent joins the queue, so a
	 * cancel can reach work already under way in onHandleIntent. The cancel intent is still passed
	 * to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; // In case we're in-between operations
			// Cancel any active loader or builder
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
