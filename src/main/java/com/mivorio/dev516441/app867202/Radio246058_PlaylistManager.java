/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each result as a local broadcast. Every status change is kept in a
 * field and also written to SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it without a service instance. The static sharedPlaylist links the actions: LOAD
 * or setSharedPlaylist fills it, and EXPAND and SAVE read it, so one of those must come first. A
 * CANCEL intent is handled early in onStartCommand, which sets flags that the worker checks after
 * a load and before and after an expansion.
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

public class Radio246058_PlaylistManager extends IntentService {

    // Broadcast actions: what to listen for
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.broadcast.";
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Actions we send to our IntentService
    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.action.";
    static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

    // Keyset for Extras stored in the Intent
    private static final String EXTRA_KEYSET_PREFIX = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_KEYSET_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_KEYSET_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_KEYSET_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_KEYSET_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_KEYSET_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEYSET_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEYSET_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEYSET_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEYSET_PREFIX + "MAX_AGE_MILLISECS";

    // Default max age for playlist loaded from saved file
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    /**
     * Name of the preferences file that holds the status; setStatus writes it and the static
     * readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_STATE = "com.mivorio.dev516441.app867202.Radio246058.PlaylistManager";
	private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any single service instance and the static getter and
     * setter can reach it.
     */
    private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

    public Radio246058_PlaylistManager() {
        super("Radio246058_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist (that
     * check needs maxAgeMillis > 0), so a saved file of any age is accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio246058_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null for a stale, missing, unreadable or cancelled load. The cancelled/failed
	 * branch leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long timestamp;
			try {
				timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					// The age runs from the file's stored timestamp to the moment just before the
					// load began. With the 24-hour default, a file saved 25 hours ago gives
					// 90,000,000 > 86,400,000, so it is STALE. A negative age, meaning a timestamp
					// in the future, is also STALE.
					long age = timestamp - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService learns of the playlist here, before onHandleIntent runs its
						// cancellation check and broadcasts.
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
		}
		return playlist;
	}

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app867202.Radio246058.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING. A successful save returns early, so the tail below runs only when something
     * failed.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so the in-service state and the static
	 * readers agree.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		persistStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(final String field, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(field, value.name());
				// commit() writes synchronously, so a readStatus made right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver gets the current status name, so each caller sets the failure status before
		// it calls this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

	/**
	 * EXPANDING counts as loading here, and isSaving below also reports true during EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus item = readStatus(context);
		return item == PlaylistStatus.LOADING || item == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus item = readStatus(context);
        return item == PlaylistStatus.SAVING || item == PlaylistStatus.EXPANDING;
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, and it
	 * stores enum names, so valueOf maps the value back.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    @Override
	public void onCreate() {
		super.onCreate();

        // Initialise our broadcast manager so we can send broadcasts to
		// activities running in this app
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Inform active playlist loader of cancellation
        // (but not while the playlist is being saved)
		if (!(status == PlaylistStatus.SAVING)) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING goes to the preferences before any work starts, so isLoading reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour default applies. Intents built by loadIntent
				// carry 0 and accept any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                // Check for cancellation
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
                }
				if (playlist != null) {
					// Broadcast a loaded notification
					final Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is set before the broadcast, so receivers that call
					// getSharedPlaylist get the new one.
					sharedPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				} else {
					final Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING. If the loader
					// reported cancelled or failed without throwing, loadPlaylist left the status
					// unchanged and it is still LOADING.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier LOAD or setSharedPlaylist;
                // without one it fails straight away with ERROR_EXPANDING.
                final Playlist oldPlaylist = getSharedPlaylist();
				if (oldPlaylist != null) {
					// Keep playlist ID (in case we are cancelled)
					final String playlistId = oldPlaylist.id;
	                // The four array resource ids default to 0 and are passed directly to
	                // getStringArray, so the caller must supply all four.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist still runs and then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPlaylist = null;
					
					// A CANCEL received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
                    // Check for cancellation
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
                    }
					if (newPlaylist != null) {
						// On success the order is: status EXPANDED, then AudioService is notified,
						// then the shared playlist is replaced and the broadcast is sent. An
						// optional save follows, which changes the status again to SAVING and then
						// to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
							// Tell any listening activities that we've done it
							final Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the final playlist in a non-volatile object
							sharedPlaylist = newPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever shared playlist exists at the moment; if there is none,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// The real work for this has already been done from onStartCommand()
			}
        }
    }
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the worker queue. That
		// lets CANCEL reach a loader or expander that is busy handling an earlier intent. The
		// CANCEL intent is still passed to super and queued, and onHandleIntent then ignores it.
		if (intent != null) {
			// Intercept CANCEL action here to make sure it gets cached locally
			// and stops any running loader/expander immediately, even while
			// updates are running on a background thread
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}
}
