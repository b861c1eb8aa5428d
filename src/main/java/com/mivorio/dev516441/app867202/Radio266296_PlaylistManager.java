/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, a Playlist.PlaylistExpander or savePlaylist, and successful loads and expansions
 * are published in the static loadedPlaylist. Expanding works on whatever playlist an earlier load
 * or expand left there, so a load must come first. Every status change goes through setStatus,
 * which also persists it in SharedPreferences so the static isLoading, isSaving and isExpanding
 * queries work from any context. A cancel request is caught in onStartCommand on the main thread,
 * so it can reach the loader or expander the worker is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio266296_PlaylistManager extends IntentService {

    /**
     * Shared root of request actions and broadcast actions; broadcasts append "broadcast." and a
     * name, and receivers can get this value through getActionPrefix to build their filters.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.";

    /**
     * Request actions sit under "action." so they stay apart from the "broadcast." names sent
     * back.
     */
    private static final String ACTION_PREFIX_INTERNAL = ACTION_PREFIX + "action.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX_INTERNAL + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_INTERNAL + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_INTERNAL + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_INTERNAL + "CANCEL";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status, read by getStoredStatus through any
     * ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app867202.Radio266296.PlaylistManager";

    private static final String PREFS_STATUS_KEY = "STATUS";

    /** Currently loaded playlist */
    private static Playlist loadedPlaylist = null;

    /** Status of this playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Has action been cancelled? */
    private volatile boolean cancelled;
    /** Used to send local broadcasts */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an Intent to load the playlist specified in filename.
     * @param context Current context
     * @param filename Name to use for playlist.  This name will be used to automatically cache the
     *                 loaded playlist and to retrieve that playlist in later runs.
     * @return Initialized Intent ready for use.
     */
	static Intent createLoadIntent(Context context, String filename) {
		// Gives the intent an explicit component, so it is delivered to this service.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Radio266296_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist; an intent without this extra gets a
		// one-day limit in onHandleIntent instead.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * Loads the playlist stored under filename.
	 * @param filename Name under which the playlist is stored
     * @param maxAgeMillis Time before playlist expires.  Older playlists are ignored.  A value of
     *        zero or less disables the age check.
	 * @return Loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request started, not when reading finished.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves newPlaylist null and the status unchanged at
                // LOADING, and the caller decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = curTime - loader.timestamp;
                    // The timestamp must not lie in the future: a negative age counts as stale.
                    // With a one-day limit of 86,400,000 ms, a playlist saved two hours earlier
                    // has age 7,200,000 and is read.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent checks for
                        // cancellation or sends its broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
	}

	/**
	 * Gets the prefix of the action and broadcast names used by Radio266296_PlaylistManager.
	 * @return Prefix for Radio266296_PlaylistManager actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setLoadedPlaylist(Playlist playlist) {
        Radio266296_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save and falls through to the
        // ERROR_SAVING branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now reaches the save loader rather
            // than any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Only the success path returns early; an IOException continues to the error
                // status and broadcast below.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting on every change keeps the stored status, which the static queries read, in
        // step with the field.
        putStatusPref(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before the worker
                // moves on.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the failure status just before calling, so this extra names the failure
        // being reported.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets currently loaded playlist if any.
     * @return Loaded playlist or null if no playlist is loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as loading here and, in isSaving, as saving, so one expand reports true
        // for both queries.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            // valueOf accepts only the exact name of a PlaylistStatus constant, which is what
            // putStatusPref stores.
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Creates the playlist manager service.
	 */
	public Radio266296_PlaylistManager() {
		super("Radio266296_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs to be set before any intent is handled, since every broadcast path goes through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING) {
            // A running or pending save is not cancelled, so an interrupted shutdown does not cut
            // off a save in progress.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call stopSelf().
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}. This may
	 *            be null if the service is being restarted after its process
	 *            has gone away; see
	 *            {@link android.app.Service#onStartCommand(Intent, int, int)}
	 *            for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);	// Max 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a playlist read just before a cancel is
                    // reported as CANCELLED_LOADING and is not published.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist stored by an earlier load or expand; with
				// none stored the request fails with ERROR_EXPANDING and no playlist ID.
				Playlist shortPlaylist = loadedPlaylist;
				if (shortPlaylist != null) {
					String playlistId = shortPlaylist.id;
					boolean saveAfterExpanding = false;

                    // Each of the four resource IDs is later passed to getStringArray, so the
                    // intent must supply all of them.
                    int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes this test; a save requested with it then
                    // fails in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

					// Only the cancelled flag set by onStartCommand is checked before expanding; a
					// cancel during expansion is caught through the expander afterwards.
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shortPlaylist.id);
                        return;
                    } else if (shortPlaylist != null) {
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(resFilesId);
								String[] titles = res.getStringArray(resTitlesId);
								String[] descriptions = res.getStringArray(resDescriptionsId);
								String[] trackTypes = res.getStringArray(resTrackTypesId);
								// The expander starts from the short playlist's ID and folder and
								// inherits its author, image and description, while the track
								// lists come from the string-array resources.
								expander.author = shortPlaylist.author;
								expander.imageUrl = shortPlaylist.imageUrl;
								expander.description = shortPlaylist.description;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Tested before the result, so an expansion cancelled mid-way is reported as
					// cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then receivers through the broadcast, then
						// the optional save runs with its own status and broadcast.
						AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX +
                                    "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this point; savePlaylist reports
                // ERROR_SAVING when none is loaded.
                savePlaylist(loadedPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service, which leads to onDestroy; the cancel intent is still passed to
            // super and reaches onHandleIntent, which does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
