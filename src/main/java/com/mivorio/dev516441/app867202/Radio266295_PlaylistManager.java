/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with the single static current playlist as the shared working copy. Each phase's PlaylistStatus
 * is held in a volatile field and also written to a SharedPreferences file, so the static
 * isLoading, isSaving and isExpanding checks can read progress from any ContextWrapper. Outcomes
 * go to local receivers as LocalBroadcastManager broadcasts: loaded, expanded, saved, not loaded,
 * or error with the status name attached. Cancel intents are acted on in onStartCommand on the
 * main thread, before they are queued, so a running load or expand can see the cancel. EXPAND and
 * SAVE act on currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio266295_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value given to setStatus. It is volatile because onHandleIntent writes it
	 * on the worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander in use are kept in fields so that cancelPlaylist and onDestroy can
     * reach them from the main thread while the worker is inside them.
     */
    private volatile Playlist.PlaylistExpander expander; 	
    private volatile Playlist.PlaylistLoader loader;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Only cancelPlaylist sets this, and nothing in this class sets it back to false, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
	/**
	 * This is static, so it outlives a single service instance and is what getCurrentPlaylist
	 * returns. A successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	// Name of the preferences file that holds the status of the current operation
	private static final String PREFS_NAME =
			"com.mivorio.dev516441.app867202.Radio266295.PlaylistManager";
	/**
	 * Key under which saveStatus stores the status constant's name() and from which readStatus
	 * parses it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String PREFIX_PLAYLIST_BROADCAST =
			"com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = 
    		PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
    		PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = 
    		PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR =
    		PREFIX_PLAYLIST_BROADCAST + "ERROR";
    public static final String ACTION_PLAYLIST_SAVED = 
    		PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_SAVED";
    
	private static final String PREFIX_PLAYLIST_ACTION =
			"com.mivorio.dev516441.app867202.Radio266295.PlaylistManager.action.";
	private static final String ACTION_LOAD =
			PREFIX_PLAYLIST_ACTION + "LOAD";
	private static final String ACTION_EXPAND =
			PREFIX_PLAYLIST_ACTION + "EXPAND";
	private static final String ACTION_SAVE =
			PREFIX_PLAYLIST_ACTION + "SAVE";
	private static final String ACTION_CANCEL =
			PREFIX_PLAYLIST_ACTION + "CANCEL";

	// Common prefix of the names used by PlaylistManager
	public static String getActionPrefix() { return(PREFS_NAME + "."); }

	/**
	 * EXPAND also reads its resource-id and save-flag extras by joining this prefix to literal
	 * names, so senders must use the same spelling.
	 */
	private static final String PREFIX_PLAYLIST_ARGS =
			"com.mivorio.dev516441.app867202.PlaylistManager.extra.";
	
	private static final String ARG_FILENAME = 
			PREFIX_PLAYLIST_ARGS + "FILENAME";

    /**
     * Maximum age in milliseconds. A value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String ARG_MAX_AGE = 
    		PREFIX_PLAYLIST_ARGS + "MAX_AGE_MILLISECS";

	// Arguments that Service Recipents can retrieve from received broadcasts
	public static final String ARG_STATUS =
			PREFIX_PLAYLIST_ARGS + "STATUS";
	public static final String ARG_PLAYLIST_ID =
			PREFIX_PLAYLIST_ARGS + "PLAYLIST_ID";
    
    /**
     * The string names the IntentService worker thread.
     */
    public Radio266295_PlaylistManager() {
        super("Radio266295_PlaylistManager");
    }

	// Returns true if the playlist is EXPANDING.
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns the current playlist.
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Returns true if the playlist is EXPANDING or LOADING.
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if the playlist is EXPANDING or SAVING.
	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    // Reads and returns the status of an in-progress operation
	private static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		// Stays UNKNOWN if no operation has ever stored a status in the preferences file.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			PREFS_NAME, 0);
        // If there is a LOAD in progress then prefs.STATUS should reflect
        // as such
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// Stored strings come from saveStatus via name(), so valueOf maps them back to
				// constants. Any other string would make valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(statusString);
			}
		}
        return(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one by one, so a cancel waiting in
            // onHandleIntent would only run after the load or expand it targets. Catching it here
            // lets it act at once.
            if (ACTION_CANCEL.equals(action)) {
            	cancelPlaylist();
            	stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued. onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this class sends goes through this instance, so the sends rely on
		// onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// While status is SAVING, the loader is not flagged as cancelled, so a save in progress is
    	// left to finish.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
       		expander.cancel();
       	}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so readers see the load as
            	// started even if it is rejected next.
            	setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(ARG_FILENAME);
        		// Default maximum age is one day
        		long maxAge = intent.getLongExtra(ARG_MAX_AGE, 86400000L);
        		if ((filename == null) || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			sendError(filename, null);
        			return;
        		}
        				
        		// loadPlaylist stores its own outcome status (STALE, FRESH, NOT_FOUND or
        		// ERROR_LOADING) and returns null for anything that is not fresh.
        		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          		// A cancelled expander from an earlier EXPAND in this instance also counts as a
          		// cancel here.
          		if (cancelled || 
        				(loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			sendError(filename, null);
        			return;
        		}
        		
        		if (loadedPlaylist != null) {
            		if (loadedPlaylist != null) {
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// currentPlaylist is replaced before the broadcast, so receivers that call
            			// getCurrentPlaylist get the new playlist.
            			Radio266295_PlaylistManager.currentPlaylist = loadedPlaylist;
            			broadcastIntent.putExtra(ARG_FILENAME, filename);
            	   		broadcastIntent.putExtra(ARG_PLAYLIST_ID, loadedPlaylist.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            		return;
                }
                else {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status name lets receivers tell why nothing was loaded. For example, a
        			// file 90000000 ms old against the one-day default arrives as STALE.
        			broadcastIntent.putExtra(ARG_STATUS, status.name());
        			broadcastIntent.putExtra(ARG_FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcastIntent);
        			return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist origPlaylist = Radio266295_PlaylistManager.currentPlaylist;
            	if (origPlaylist != null) {
	                String playlistId = origPlaylist.id;
	            	Resources resources = null;	    			Playlist resultPlaylist = null;
	                // All four ids fall back to 0 when the extra is absent, and each is passed to
	                // getStringArray, so callers must supply all of them.
	                int filesResId = intent.getIntExtra(PREFIX_PLAYLIST_ARGS + "FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra(PREFIX_PLAYLIST_ARGS + "TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra(PREFIX_PLAYLIST_ARGS + "DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra(PREFIX_PLAYLIST_ARGS + "TRACK_TYPES_RES_ID", 0);	                
	    			String filename = intent.getStringExtra(ARG_FILENAME);
	    			// A missing filename passes this test. savePlaylist then turns it away with
	    			// ERROR_SAVING.
	    			boolean saveAfterLoading = !"".equals(filename)
	    					&& intent.getBooleanExtra(PREFIX_PLAYLIST_ARGS + "SAVE_AFTER_EXPANDING", false);
	            	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			sendError(null, origPlaylist.id);
	        			return;
	      			}
	            	else if (origPlaylist != null) {
	            		resources = this.getResources();
	            		if (resources != null) {
	            			// The new expander goes into the field before expanding, so a cancel
	            			// that arrives mid-expand can reach it. It copies the original
	            			// playlist's metadata.
	            			this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
	            	    	if (expander != null) {
	                	          String[] files = resources.getStringArray(filesResId);
	                	          String[] titles = resources.getStringArray(titlesResId);          
	                	          String[] descriptions = resources.getStringArray(descriptionsResId);
	                	          String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
	                	          expander.author = origPlaylist.author;
	                	          expander.imageUrl = origPlaylist.imageUrl;
	                	          expander.description = origPlaylist.description;
	                	          expander.category = origPlaylist.category;
	                	          resultPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();	            				
	            	    	}
	            		}
	            	}                   		
	            	// Did we get cancelled or interrupted halfway? Then whatever we've done isn't good enough.
	       			if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				sendError(null, playlistId); 			
	    				saveAfterLoading = false;
	    			}
	    			else if (resultPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is told about the new playlist before currentPlaylist is
	    				// replaced and the broadcast goes out.
	    				AudioService.onPlaylistExpanded(resultPlaylist);
	                    if (resultPlaylist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                       	Radio266295_PlaylistManager.currentPlaylist = resultPlaylist;
	                       	broadcastIntent.putExtra(ARG_PLAYLIST_ID, resultPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	    			}
	    			else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				sendError(null, playlistId);
	    				saveAfterLoading = false;
	    			}

	    			// Both failure branches clear the flag, so a save only follows a successful
	    			// expand. The save then leaves SAVED or ERROR_SAVING as the final status.
	    			if (saveAfterLoading) {
	    				savePlaylist(resultPlaylist, filename);
	    			}
            	}
            	else {
            		// No current playlist to expand, so no playlist id is sent.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(ARG_FILENAME);
            	// If there is no current playlist or no filename, savePlaylist stores
            	// ERROR_SAVING.
            	savePlaylist(Radio266295_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
   
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	Context context = this;
        if (loader != null) {
            try {
            	// The time is taken before load, so the time spent loading does not count toward
            	// the playlist's age.
            	long now = System.currentTimeMillis();
            	loader.load(context, filename);
            	// On cancel or failure the result stays null and no new status is stored, so the
            	// caller's LOADING remains.
            	if (loader.isCancelled() || loader.hasFailed()) {
            		;
            	}
            	else {
            		long loaded = loader.timestamp;
            		// delta is the age of the loaded data. A negative delta (timestamp ahead of
            		// now) or one above maxAge counts as STALE. With maxAge 0, as createLoadIntent
            		// sends, this check is skipped.
            		long delta = now - loaded;
            		if ((maxAge > 0) && 
            				(delta < 0 || delta > maxAge)) {
            			setStatus(PlaylistStatus.STALE);
            			return(result);
            		}
                	result = loader.readPlaylist(context);
                	setStatus(PlaylistStatus.FRESH);
                	AudioService.onPlaylistLoaded(result);
            	}
            } 
            catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it has to be caught first
            	// to be reported as NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
   }

    private void savePlaylist(Playlist savePlaylist, String filename) {
    	Context context = this;
    	if ((savePlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field with one wrapping the playlist. Because status is already
		// SAVING, onDestroy will not flag it as cancelled.
		loader = new Playlist.PlaylistLoader(savePlaylist);
        if (loader == null) {
        	return;
        }
        try {
        	loader.save(context, filename);
        	// On success the method returns here. An IOException falls through to the ERROR_SAVING
        	// lines below.
        	setStatus(PlaylistStatus.SAVED);
        	sendPlaylistSaved(filename);
        	return;
        } 
        catch (IOException e) {
        	e.printStackTrace();
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
		return;
    }

	/**
	 * sendError reads the status field, so setStatus must be called before each sendError for the
	 * broadcast to carry the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
	    if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString(key, status.name());
		        // commit writes synchronously, so readStatus in other components sees the new
		        // status as soon as this returns.
		        prefsEditor.commit();
	        }
	    }
	}
	
	/**
	 * This runs on the main thread from onStartCommand, possibly while onHandleIntent is using the
	 * same loader or expander.
	 */
	private void cancelPlaylist() {
       	cancelled = true;
       	if (loader != null) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
       	if (expander != null) {
       		expander.cancel();
       	}
	}

	private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ARG_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Null filename or playlist id values are left out of the intent, not sent as null extras.
	 */
	private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ARG_STATUS, status.name());
		if (filename != null) { 
			broadcastIntent.putExtra(ARG_FILENAME, filename);
		}
		if (playlistId != null) { 
			broadcastIntent.putExtra(ARG_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(
    			ACTION_LOAD, 
    			null, context, Radio266295_PlaylistManager.class);

    	result.putExtra(ARG_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
		result.putExtra(Radio266295_PlaylistManager.ARG_MAX_AGE, 0L);

    	return(result);
    }}
