/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request acts from the main thread through onStartCommand. Each request moves a
 * status through setStatus, which keeps it in a volatile field for broadcast extras and commits it
 * to shared preferences so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. Results go out as local broadcasts whose actions share getActionPrefix. A loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever the last LOAD,
 * EXPAND or setCurrentPlaylist left there.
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

public class Radio246060_PlaylistManager extends IntentService {
	private LocalBroadcastManager _broadcastManager;
	/**
	 * The loader and expander are written on the worker thread and cancelled from the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader _playlistLoader;
	private volatile Playlist.PlaylistExpander _playlistExpander;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it instead of taking a
	 * playlist from the intent.
	 */
	private static Playlist _currentPlaylist;
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and checked by LOAD and EXPAND; it belongs to this instance, so
	 * a new instance starts uncancelled.
	 */
	private volatile boolean cancelled;

	public Radio246060_PlaylistManager() {
		super("Radio246060_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app867202.Radio246060.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio246060_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here is
		// never reported STALE; an intent without this extra gets a 24-hour limit (86,400,000 ms)
		// instead.
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both SAVING and EXPANDING return true here, and EXPANDING is also reported by isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value persistStatus last committed; a missing key gives UNKNOWN, and a stored
		// name must match a PlaylistStatus constant because valueOf throws
		// IllegalArgumentException otherwise.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh; every other path returns null, leaving the reason in _status as STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		_playlistLoader = new Playlist.PlaylistLoader();
		if (_playlistLoader != null) {
			Playlist playlist = null;
			try {
				// Taken before loading, so the age compares the file's timestamp with the moment
				// this request started.
				long loadEntryTime = System.currentTimeMillis();
				_playlistLoader.load(this, filename);
				if (!_playlistLoader.isCancelled() && !_playlistLoader.hasFailed()) {
					boolean loadFresh = true;
					long loadPlaylistAge = loadEntryTime - _playlistLoader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before entry
					// give an age of 90,000,000, over the limit, so STALE; a timestamp later than
					// entry gives a negative age and is STALE as well.
					if (maxAgeMillis > 0 && (loadPlaylistAge < 0 || loadPlaylistAge > maxAgeMillis))
						loadFresh = false;

					if (loadFresh) {
						playlist = _playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent checks
						// for a cancel or stores it as the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	/**
	 * Saves through a loader wrapping the playlist; a null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String actionFilename) {
		if (playlist != null) {
			String savedPlaylistFilename = actionFilename;
			if (savedPlaylistFilename != null) {
				if (!("".equals(savedPlaylistFilename))) {
					setStatus(PlaylistStatus.SAVING);
					// This replaces the load loader, and onDestroy leaves the loader alone while
					// the status is SAVING, so destroying the service does not cancel this save.
					_playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (_playlistLoader == null) { return; }
					try {
						_playlistLoader.save(this, savedPlaylistFilename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(savedPlaylistFilename);
						return;
					}
					catch (IOException exc) {
						exc.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(actionFilename, null);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516441.app867202.Radio246060.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus called from another component right
				// after setStatus returns already sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		_status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * The STATUS extra comes from _status, so each caller sets the status before broadcasting the
	 * error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", _status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every broadcast goes through this manager, and IntentService calls onCreate before it
	 * delivers any intent to onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		_broadcastManager = LocalBroadcastManager.getInstance((Context) this);
	}

	/**
	 * A running or pending loader is marked cancelled when the service is destroyed, except while
	 * saving; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (_status != PlaylistStatus.SAVING) {
			if (_playlistLoader != null) {
				if (_playlistLoader.isRunning() || _playlistLoader.isPending()) {
					_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (_playlistExpander != null) {
			if (_playlistExpander.isPending() || _playlistExpander.isRunning()) {
				_playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * LOAD, EXPAND and SAVE are handled in turn on the worker thread; any other action, including
	 * CANCEL, matches no branch and does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// A null or empty filename falls through to ERROR_LOADING; otherwise the outcome
				// is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or CANCELLED_LOADING with an error
				// broadcast.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null) {
					if (!("".equals(filename))) {
						Playlist playlist = loadPlaylist(filename, maxAgeMillis);

						// the load counts as cancelled if the service, the loader or the expander was cancelled
						if (!this.cancelled && (_playlistLoader == null || !_playlistLoader.isCancelled()) && (_playlistExpander == null || !_playlistExpander.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The loaded playlist becomes the one EXPAND and SAVE will
									// use.
									_currentPlaylist = playlist;

									broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
									broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

									_broadcastManager.sendBroadcast(broadcastIntent);
								}
								return;
							}
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, LOADING after a failed load, or FRESH if readPlaylist
							// returned null.
							broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", _status.name());
							broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
							_broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}

					}
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and a
				// null playlist ID.
				Playlist playlist = _currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String originalPlaylistId = playlist.id;
					// A resource ID missing from the intent defaults to 0, and getStringArray
					// throws Resources.NotFoundException for an ID with no string array.
					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than
					// empty; a null filename still passes this test and then makes savePlaylist
					// end with ERROR_SAVING.
					boolean saveExpandedPlaylist = !("".equals(expandedPlaylistFilename)) && intent.getBooleanExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrives before expansion starts skips the expander and ends the
					// request with CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander takes the original ID and folder plus the description,
							// author and image URL, and the four arrays are passed in the order
							// files, titles, descriptions, types.
							_playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (_playlistExpander != null) {
								String[] filenames = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(typesResId);
								_playlistExpander.description = playlist.description;
								_playlistExpander.author = playlist.author;
								_playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = _playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported with the ID the playlist had before
					// expanding.
					if (_playlistExpander != null && _playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a SAVE sent
							// afterwards saves the expanded version.
							_currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							_broadcastManager.sendBroadcast(broadcastIntent);
						}
						// A save after a successful expand moves the status on through SAVING to
						// SAVED or ERROR_SAVING, each with its own broadcast.
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, (playlist == null) ? null : playlist.id);
				return;
			}

			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE takes no playlist from the intent; a null current playlist ends in
				// ERROR_SAVING.
				Playlist playlist = _currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			}

		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * loader and expander while the worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;

				if (_playlistLoader != null) {
					_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (_playlistExpander != null) {
					_playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still handed to IntentService, and it later reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
