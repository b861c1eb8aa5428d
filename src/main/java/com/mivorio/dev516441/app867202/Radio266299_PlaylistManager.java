/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can query progress through the static
 * helpers even when no instance exists. The playlist produced by a load or an expand is kept in a
 * static field, and the expand and save actions work on it, so one of those or setLoadedPlaylist
 * must run first. A cancel request is intercepted in onStartCommand on the main thread, which lets
 * it reach a loader or expander that is still busy on the worker thread.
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

public class Radio266299_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio266299.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum age for a load. When the extra is absent it defaults to one day, and a value of zero
	 * or below turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Only honoured when the filename extra is not the empty string. A null filename still lets
	 * the flag through, and that save then ends in ERROR_SAVING inside savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREFS_NAME = "com.mivorio.dev516441.app867202.Radio266299.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile. Once set, it stays true for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save. The main thread reaches it through onStartCommand and
	 * onDestroy to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * 86,400,000 ms, which still fits in int arithmetic before widening to long.
	 */
	public static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * broadcastError and boardcastPlaylistNotLoaded copy this into EXTRA_STATUS, so it must be set
	 * before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its intent
	 * queue drains.
	 */
	private static Playlist loadedPlaylist;

	public Radio266299_PlaylistManager() {
		super("Radio266299_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio266299_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = (prefs != null)? prefs.edit() : null;
		if (editor != null) {
			editor.putString(key, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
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
    	// A loader created for a save is left alone while the status is SAVING. Only a running or
    	// pending load gets marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isRunning()) || (playlistLoader.isPending()))) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) { 
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A missing extra means one day, unlike createLoadIntent, which sends 0.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
	            if ((filename == null) || ("".equals(filename))) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
	        	} else {
		            Playlist playlist = loadPlaylist(filename, maxAge);
		    		// A cancel flag, cancelled loader or cancelled expander reports
		    		// CANCELLED_LOADING even when a playlist was read.
		    		if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	} else if (playlist != null) {
			    		broadcastPlaylistLoaded(filename, playlist);
			    	} else {
			    		// The not-loaded broadcast carries whatever status loadPlaylist left:
			    		// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed.
			    		boardcastPlaylistNotLoaded(filename);
			    	}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
    			// Takes a local copy so that a concurrent setLoadedPlaylist cannot swap the
    			// playlist partway through the expansion.
    			Playlist p = loadedPlaylist;
    			if (p == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			} else {
		        	Playlist expandedPlaylist = null;
	    			String playlistId = p.id;
	    			// Callers must supply all four string-array resource ids, because each one is
	    			// passed straight to getStringArray.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, p.id);
		        		return;
		        	} else {
		    			Resources resources = getResources();
		    			if (resources != null) {
		            		// Stored in the field before expanding so that onStartCommand or
		            		// onDestroy can cancel it mid-run.
		            		playlistExpander = new Playlist.PlaylistExpander(p.id, p.folder);
		    				if (playlistExpander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			Playlist.PlaylistExpander expander = playlistExpander;
		    					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		        	}
		    		// A cancel during expand wins over any result, so expandedPlaylist is
		    		// discarded.
		    		if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
		    		} else {
			        	if (expandedPlaylist != null) {
			        		setStatus(PlaylistStatus.EXPANDED);
					    	// AudioService is told before the broadcast, so receivers see a player
					    	// that already holds the expanded list.
					    	AudioService.onPlaylistExpanded(expandedPlaylist);
				    		broadcastPlaylistExpanded(expandedPlaylist);
				        	if (saveAfterExpanding) {
				        		savePlaylist(expandedPlaylist, filename);
				        	}
			        	} else {
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, playlistId);
			        	}
		    		}
    			}
	        } else if (ACTION_SAVE.equals(action)) { 
		        setStatus(PlaylistStatus.SAVING);
	        	// If nothing has been loaded yet, loadedPlaylist is null and savePlaylist reports
	        	// ERROR_SAVING.
	        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) { 
	        	// cancelling is handled in onStartCommand
	        }
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
			    if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Takes the clock time before load so that age is measured from the start of the request. With
     * maxAge at one day and a timestamp two days old, age is 172,800,000, which exceeds
     * 86,400,000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
		    	long now = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
		    	// A cancelled or failed load returns null and leaves the status at LOADING.
		    	if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
		    		long age = now - playlistLoader.timestamp;
		    		// a non-positive max age means the saved playlist never goes stale
		    		if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
			    		playlist = playlistLoader.readPlaylist(this);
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

    /**
     * The playlist is wrapped in a new loader for writing. Success returns early, while a rejected
     * argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader != null) {
	    		try {
			    	playlistLoader.save(this, filename);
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

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so that receivers calling getLoadedPlaylist already see it.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Either id may be null. It is then left out of the intent, so receivers must check before
	 * reading it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	private void boardcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Overwrites the loaded playlist, so later save actions write the expanded version.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These status helpers read the persisted status, so they answer without a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
