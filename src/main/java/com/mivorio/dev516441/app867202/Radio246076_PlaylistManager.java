/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * a field and also in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any context. A successful load or expand stores the playlist in a static
 * field, and later expand and save requests read it from there. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and marks the current loader and expander
 * cancelled; onHandleIntent checks these before it broadcasts.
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

public class Radio246076_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX  = "com.mivorio.dev516441.app867202.Radio246076.PlaylistManager.";
	private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX    = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * createLoadIntent sets this to 0, which turns off the age check. If the extra is absent,
     * onHandleIntent uses 86400000 ms (24 hours).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These hold string-array resource ids for expanding. Each defaults to 0 when the extra is
     * missing.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is stored in this preferences file under SHARED_PREF_KEY_STATUS as the enum's
     * name(), and readStatus turns it back with valueOf.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev516441.app867202.Radio246076.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS  = "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR         = BROADCAST_PREFIX + "ERROR";

    /**
     * These keys are public because they are put on the outgoing broadcasts.
     */
    public static final String EXTRA_STATUS   = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Both threads read or write them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand. Once set, this instance treats every later load or
     * expand it handles as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance. It is the input to ACTION_EXPAND and
     * ACTION_SAVE, and it is replaced by a successful load, by an expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

	/**
	 * Constructor required by Android.
	 */
	public Radio246076_PlaylistManager() {
		super("Radio246076_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		
		// Triggers a load that will be handled by this class.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio246076_PlaylistManager.class);
		
		// Store the filename here. This will be read in onHandleIntent(). 
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 passes the freshness test in loadPlaylist, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}
	
	/**
	 * Returns a playlist only when the load completes without being cancelled or failing and the
	 * file is fresh; otherwise it returns null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 * After a cancelled or failed load it leaves the status at LOADING, which onHandleIntent set.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {

        PlaylistStatus statusCode;

		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			
			try {
        	
				// The time is taken before load() runs, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					
					// If load was cancelled or failed, don't store anything
					// and leave the status as it is.
                }
				else {
					
					// If a max age has been specified, check if file date 
					// is within that, and if not don't return a playlist.

					boolean playlistIsFresh = false;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age
					// is over the limit, so the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative age, which counts as stale unless
					// the max age is 0 or less.
					long playlistAgeMillis = now - playlistStore.timestamp;
					
					if ((maxPlaylistAgeMillisecs <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxPlaylistAgeMillisecs))) {
						
						playlistIsFresh = true;
					}
			        if (playlistIsFresh) {
			        	
						playlist = playlistStore.readPlaylist(this);

				        setStatus(PlaylistStatus.FRESH);

				        // AudioService is told about the playlist here, before onHandleIntent's
				        // cancel check. A cancelled load can therefore still have reached
				        // AudioService.
				        AudioService.onPlaylistLoaded(playlist);
					}
					else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}

				// Because this return is inside the try, setStatus(statusCode) below runs only
				// after an exception.
				return playlist;

			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// before the IOException catch to be reached.
				statusCode = PlaylistStatus.NOT_FOUND;

			}
			catch (IOException e) {
				e.printStackTrace();
				statusCode = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(statusCode);
		}

		return playlist;
 	}

    /**
     * Returns the prefix used for this service's intent actions.
     */
    public static String getActionPrefix() {
    	
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	
    	Radio246076_PlaylistManager.loadedPlaylist = playlist;
     }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. wroteFile becomes true only if save() returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	boolean wroteFile = false;
    	
		// Check that there is a playlist and a filename to save to.
		if (playlist != null && filename != null && !"".equals(filename)) {

			// SAVING is set before the write, so isSaving reports true while the file is being
			// written. It also keeps onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				
				try {
					
					playlistStore.save(this, filename);
					
					wroteFile = true;
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}

		if (wroteFile) {
			
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		else {
			
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
    }

	/**
	 * The field feeds this instance's broadcasts. The persisted copy is what the static status
	 * checks read.
	 */
	private void setStatus(PlaylistStatus newPlaylistStatus) {
		
		status = newPlaylistStatus;
		
		persistStatus(SHARED_PREF_KEY_STATUS, newPlaylistStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {

		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	private void persistStatus(String key, PlaylistStatus playlistStatus) {

		SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously on the worker thread, so the stored status is
				// updated before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Each instance starts at UNKNOWN. broadcastError reports this field, so setStatus has to be
	 * called before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A null filename or null id is left off the intent.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status tells the receiver which operation failed.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper anyContextWrapper) {

		return readStatus(anyContextWrapper) == PlaylistStatus.EXPANDING; 
	}
	
	static Playlist getCurrentPlaylist() {
		
		return loadedPlaylist;
	}

	static boolean isLoading(ContextWrapper anyContextWrapper) {

		PlaylistStatus status = readStatus(anyContextWrapper);
		
		// isLoading and isSaving both also return true while the status is EXPANDING, because an
		// expand can be followed by a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper anyContextWrapper) {
		
		PlaylistStatus status = readStatus(anyContextWrapper);
	
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper anyContextWrapper) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = anyContextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(SHARED_PREF_KEY_STATUS)) {

			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		}

		return playlistStatus;
	}
	
	/**
	 * Set in onCreate, which runs before any intent is handled. Every broadcast helper depends on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {

		super.onCreate();
		
		// Set up broadcasting...

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Sets a pending or running loader to CANCELLED unless a save is in progress, and cancels a
	 * pending or running expander. onHandleIntent then sees them as cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Attempt to cancel any loading or expanding that is going on.
		
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) { 
	
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
			
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		// The intent may be null, in which case nothing is done.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is set before the filename is checked, so a missing filename goes from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {			
					
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					
					boolean errorOrNoPlaylist = playlist == null;
	
					// Don't broadcast the playlist if loading or expanding has been cancelled.

					boolean cancelledLoading = (cancelled ||
							         (playlistStore != null && playlistStore.isCancelled()) ||
							         (expander != null && expander.isCancelled()));

					
					// A load counts as cancelled if the service flag is set, if the loader was
					// marked cancelled, or if an expander left over from an earlier expand on this
					// instance reports cancelled.
					if (!cancelledLoading) {
						
						if (!errorOrNoPlaylist) {
							
							if (playlist != null) {
								
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										 	
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else {
							
							// No playlist: report the status and the playlist filename.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader failed without throwing.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else {
	
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
	
						broadcastError(filename, null);
					}
					
				}
				else {
	
					setStatus(PlaylistStatus.ERROR_LOADING);
	
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already stored by a load or by setCurrentPlaylist.
				// Without one, the status becomes ERROR_EXPANDING and an error is broadcast with
				// no filename or id.
				Playlist playlistToExpand = loadedPlaylist;
				
				if (playlistToExpand != null) {
	
					final String expandedPlaylistId = playlistToExpand.id;
				
					// A missing id stays 0, and getStringArray rejects 0 with
					// Resources.NotFoundException.
					final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					final String savedAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra to be true and the filename not to be empty.
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedAsFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					// A cancel that came before this point stops the expand before any work is
					// done.
					if (cancelled) {
		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
						broadcastError(null, expandedPlaylistId);
						
						playlistToExpand = null; // i.e. don't do it
						
						return;
					}
		
					if (playlistToExpand != null) {
		
						Resources resources = getResources();							
						
						if (resources != null) {
		
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand() runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
		
							if (expander != null) {
		
								final String[] fileArray = resources.getStringArray(filesResId);
								final String[] titleArray = resources.getStringArray(titlesResId);
								final String[] descriptionArray = resources.getStringArray(descriptionsResId);
								final String[] filenameArray = resources.getStringArray(trackTypesResId);
		
								// The source playlist's author, image URL and category are copied
								// to the expander so the built playlist keeps them.
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.category = playlistToExpand.category;
								
								Playlist newlyExpanded =
									expander.expand(fileArray, titleArray, descriptionArray, filenameArray).build();
		
								if (newlyExpanded != null) {
									
									expandedPlaylist = newlyExpanded;
								}
							}
		
						}
					}
		
					// A cancel takes priority over the result: even if a playlist was built, it is
					// reported as CANCELLED_EXPANDING and nothing is published.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, expandedPlaylistId);
		
					}
					else {
						
						if (expandedPlaylist != null) {
						
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told first; then the static playlist is replaced and
							// the EXPANDED broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Later saves and expands now use the expanded playlist.
								loadedPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);		
							}
							
							// The save runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
		
								savePlaylist(expandedPlaylist, savedAsFilename);				
							}
						}
						else {
		
							setStatus(PlaylistStatus.ERROR_EXPANDING);
		
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// SAVING is set here and again inside savePlaylist. A null current playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = loadedPlaylist;
				String savedAsFilename = intent.getStringExtra(EXTRA_FILENAME);
	
				savePlaylist(playlistToSave, savedAsFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {
	
				// Cancelling is handled in onStartCommand().
			}
		}

		return;
	}
	
	/**
	 * Handles ACTION_CANCEL immediately: cancels any loading or expanding
	 * that is in progress and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread for every start request, before the intent is queued, so a
		// cancel can take effect while the worker thread is busy.
		if (intent != null) {
			
			final String action = intent.getAction();
	
			if (ACTION_CANCEL.equals(action)) {
	
				cancelled = true;
	
				if (playlistStore != null) {
					
					// The loader's state field is set directly to CANCELLED, as onDestroy does.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	
				if (expander != null) {
	
					expander.cancel();
	
				}
				// stopSelf() leads to onDestroy, which repeats the cancellation for a loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		
		// The superclass queues every intent for onHandleIntent, cancel intents included, and
		// onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
