/*
 * Runs playlist work on the IntentService worker thread. A load request reads a playlist file and
 * checks its age, an expand request builds a larger playlist from string-array resources on top of
 * the loaded one, and a save request writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries can read it from any Context without a service instance. Results go out as
 * local broadcasts. The static loadedPlaylist hands a loaded or expanded playlist on to later
 * expand and save requests. A cancel intent is caught in onStartCommand on the main thread, which
 * marks the loader and expander cancelled while an earlier request may still be running.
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

public class Radio246069_PlaylistManager extends IntentService {

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys used both on incoming request intents and on outgoing broadcasts; EXTRA_STATUS
	 * carries a PlaylistStatus constant name.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * onHandleIntent dispatches only on these exact strings; getActionPrefix followed by the part
	 * after that prefix reproduces each of them.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.action.CANCEL";
	/**
	 * SharedPreferences file that holds the last status under KEY_STATUS, read statically by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance: a successful load or expand stores its
	 * playlist here, and later EXPAND and SAVE requests read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast method
	 * depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
public Radio246069_PlaylistManager() {
		super("Radio246069_PlaylistManager");
	}

	/**
	 * The action string equals ACTION_LOAD, so onHandleIntent takes the load branch. The max age
	 * of 0 makes the load accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
								   null, ctx, Radio246069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the playlist or null. On null the reason is left in status: STALE, NOT_FOUND or
	 * ERROR_LOADING, or the unchanged LOADING when the loader reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				Playlist pl = null;
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp two days before now, age is
					// 172,800,000, so the status becomes STALE and null is returned. A timestamp
					// after now gives a negative age and counts as stale too.
					long age = now - playlistLoader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent stores the playlist or
						// broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				
				return pl;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND instead of as a load error, and the
				// method returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app867202.Radio246069.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist pl) {
		Radio246069_PlaylistManager.loadedPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * with an error broadcast; an IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds broadcasts from this instance, and the preference copy feeds the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a status query made after setStatus returns sees
				// the new value.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All failures share one action, so the status name is what lets a receiver tell them
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values are enum names written by
	 * saveStatus, which valueOf maps back to constants.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone. Otherwise a running or pending loader is marked
		// CANCELLED. An active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	 	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
	 		playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is discarded and reported as CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					// Stored before broadcasting, so a receiver that responds with EXPAND or SAVE
					// finds it.
					loadedPlaylist = playlist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist from the last successful load or expand, or on
				// one passed to setLoadedPlaylist.
				Playlist basePlaylist = Radio246069_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;
				
				if (basePlaylist != null) {
					String baseId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets doSave be true, and savePlaylist then reports
					// ERROR_SAVING; only an empty filename turns saving off here.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
						if (playlistExpander != null) {
							// Each of the four arrays is read from a resource id taken from the
							// intent, so all four ids must name string arrays.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypeResId);
							Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);
							expandedPlaylist = expander.build();
						}
					}
					}
					
					// The expander may have been cancelled from onStartCommand or onDestroy during
					// expand; in that case the built playlist is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
						return;
					}
						
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
					// before they get any save result.
					if (doSave)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left; a null playlist ends in
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while the worker is still busy. The cancel intent is still passed to super and
		// later reaches onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping leads to onDestroy, which cancels any still-active loader or expander
			// again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
