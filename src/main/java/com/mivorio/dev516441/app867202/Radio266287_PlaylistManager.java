/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. A load
 * reads a file, rejects it when it is older than the allowed age, and stores the result in the
 * static lastPlaylist; a later expand reads that playlist, builds a new one from four string-array
 * resources, and can save it. Every status change is also written to private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks work without a service instance. A cancel
 * intent is handled on the calling thread in onStartCommand and stops any loader or expander that
 * is running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/***
 * PlaylistManager.
 * This service handles and broadcasts loading, saving and expanding playlists.
 ***/
public class Radio266287_PlaylistManager extends IntentService {

	//===================
	// Private Fields
	//===================
	private LocalBroadcastManager _broadcastManager = null;
	/**
	 * Current loader or expander; they are volatile because onStartCommand and onDestroy read them
	 * on the main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader _loader = null;
	private volatile Playlist.PlaylistExpander _expander = null;
	/**
	 * The in-memory copy of the last status written by setStatus; broadcasts report its name, and
	 * onDestroy checks it so that it does not cancel a save.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset in this instance, so every request this instance
	 * handles afterwards reports as cancelled.
	 */
	private volatile boolean _cancelled = false;
	
	// Class fields to allow info to easily be passed between instances...
	private static Playlist lastPlaylist = null;
	
	//================
	// Constructors
	//================
	public Radio266287_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio266287_PlaylistManager");
	}
	
	//=========================
	// Protected Class Methods
	//=========================
	/***
	 * Gets the action prefix.
	 * @return The prefix used when specifying intent actions.
	 */
	static public String getActionPrefix() {
			// Action strings are built on this prefix, and the preferences file name is this
			// prefix without its trailing dot.
			return "com.mivorio.dev516441.app867202.Radio266287.PlaylistManager.";
	}
	/**
	 * Static, so the playlist outlives a single service instance and the next load or expand
	 * request can reach it within the same process.
	 */
	static void setLastPlaylist (Playlist lst) {
		lastPlaylist = lst;
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	/**
	 * Reads the persisted status and not _status, so any component with a Context can ask without
	 * a reference to the service.
	 */
	static boolean isLoading (ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
		   	   status == PlaylistStatus.EXPANDING;   // service loads, and then expands playlist
	}
	static boolean isExpanding (ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as saving because an expand request may end with a save.
	 */
	static boolean isSaving (ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;   // service expands, then saves playlist
	}
	
	//===================
	// Protected Methods
	//===================
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must exist before onHandleIntent runs, because every broadcast helper uses it without a
		// null check.
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// A running save is left to finish; only a load that is pending or running is marked
		// cancelled when the service is destroyed.
		if (_status != PlaylistStatus.SAVING && _loader != null && (_loader.isRunning() || _loader.isPending()))   // cancel this loading / saving
    		_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (_expander != null && (_expander.isPending() || _expander.isRunning()))    // cancel this expanding
    		_expander.cancel();
    	
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only the load branch calls loadPlaylist; the expand and save branches work only from
            // lastPlaylist.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is absent, files older than one day are stale; buildLoadIntent
            	// passes 0, which turns the age check off.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 24 hours
            	// A null or empty filename skips the load, sets ERROR_LOADING and sends an error
            	// broadcast without a filename extra.
            	if (filename != null && !"".equals(filename))
            		{
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	
	            	// Checked after the load returns, so a cancel that arrives during the load
	            	// still ends as CANCELLED_LOADING and the playlist is dropped even if it was
	            	// read.
	            	if (_cancelled ||                                               // has been cancelled
	            		(_loader != null && _loader.isCancelled()) ||               // loading was cancelled
	            		(_expander != null && _expander.isCancelled()))             // expanding was cancelled
	            		{
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
	            		}
	            	else 
	            		{
		            	if (playlist != null)            // loaded playlist successfully
		            		{
		    	            broadcastPlaylistLoaded(filename, playlist);
	            		}
		            	else                             // error, or file is stale
		            		broadcastPlaylistNotLoaded(filename);
	            		}
            		}
            	else  // no filename specified??
            		{
	            	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Copied to a local so that the whole request uses one playlist, even if another
            	// broadcast replaces the static field.
            	final Playlist fromPlaylist = lastPlaylist;   // peek at last playlist loaded
            	if (fromPlaylist != null) {
		            final String fromPlaylistId = fromPlaylist.id;
		            
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test; savePlaylist then rejects it and reports
		            // ERROR_SAVING.
		            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            Playlist playlist = null;
		            
		            // A cancel that arrived earlier ends the request before any resources are
		            // read.
		            if (_cancelled)             // has been cancelled
		            	{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, fromPlaylist.id);
		            	return;
		            	}
		            else if (fromPlaylist != null)
		            	{
		            	// build the new playlist...
		            	final Resources resources = this.getResources();
		            	if (resources != null) {
		            		// The new playlist keeps the id and folder of the loaded one, so
		            		// listeners can match the expanded broadcast to the earlier load.
		            		_expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.folder);
		            		if (_expander != null) {
		            			// Load from resources...
				            	final String[] files = resources.getStringArray(filesResId);
				            	final String[] titles = resources.getStringArray(titlesResId);
				            	final String[] descriptions = resources.getStringArray(descriptionsResId);
				            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	// add in extra info from playlist file
				            	_expander.description = fromPlaylist.description;
				            	_expander.imageUrl = fromPlaylist.imageUrl;
				            	_expander.category = fromPlaylist.category;
				            	
				            	playlist = _expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
            		}
		            // The expander's own flag is checked first, so a cancel during expand() wins
		            // over a playlist that was built.
		            if (_expander != null && _expander.isCancelled())   // check for being cancelled during expanding
		            	{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, fromPlaylistId);
		            	}
		            else if (playlist != null)    // built playlist successfully
		            	{
		            	// The audio service is told about the new playlist before listeners hear
		            	// of it, and the optional save happens last.
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// Tell audio service, for it to use this playlist...
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	if (playlist != null)
		            		broadcastPlaylistExpanded(playlist);     
		            	
		            	// Saving changes the status from EXPANDED to SAVING and then SAVED or
		            	// ERROR_SAVING.
		            	if (save) {
		            		savePlaylist(playlist, filename);
		            	}
		            	}
		            else  // playlist could not be built
		            	{
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, fromPlaylistId);
		            	}
            	}
            	else  // lastPlaylist == null
            		{
	            	// no playlist loaded to expand
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	// Neither a filename nor a playlist id goes into the broadcast, because there
	            	// was nothing loaded to name.
	            	broadcastError(null, null);
            		}
        		}
        	else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// save lastPlaylist
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever lastPlaylist holds; if no load or expand has stored one,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(lastPlaylist, filename);
        		}
        	else if (ACTION_CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
        		}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// onStartCommand runs on the main thread before the intent is queued, so this flag
            	// is set even while the worker thread is inside another request.
            	_cancelled = true;
            	if (_loader != null)     // cancel this loading / saving
            		_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	
            	if (_expander != null)   // cancel this expanding
            		_expander.cancel();
            	
            	// Stop the service
            	stopSelf();
            }
        }
    	
        // The cancel intent is still queued through the superclass, and onHandleIntent ignores it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
    
    //===================
    // Private Methods
    //===================
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Each load replaces _loader, so a cancel from onStartCommand reaches the loader for the
        // current file.
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
        	try {
        		// Playlist from file...
                final long now = System.currentTimeMillis();
        		_loader.load(this, filename);
        		if (!_loader.isCancelled() && !_loader.hasFailed()) {  // check for cancelled / error
            		// The time is taken before load(), so a slow read does not add to the measured
            		// age.
            		final long fileAge = now - _loader.timestamp;
            		// For example, with the default 86,400,000 ms limit, a file 25 hours old gives
            		// 90,000,000 > limit, so it is STALE; a timestamp in the future gives a
            		// negative age and is also STALE, and the method returns null.
            		if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
            			// file is stale
            			setStatus(PlaylistStatus.STALE);
            		else
            			// file is fresh enough, use it...
            			{
                    	// Only a fresh file is read into a Playlist and passed to the audio
                    	// service; STALE, NOT_FOUND and ERROR_LOADING leave the result null.
                    	playlist = _loader.readPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	
                    	// Tell audio service, for it to use this playlist...
                    	AudioService.onPlaylistLoaded(playlist);
	            		}
        			}
        		}
        	catch (final FileNotFoundException e) {
        		// File is not found... 
        		setStatus(PlaylistStatus.NOT_FOUND);
        		}
        	catch (final IOException e) {
				e.printStackTrace();
        		// error reading the file
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader wraps the playlist to save and replaces _loader, so a cancel intent can
        	// mark the save as cancelled too.
        	_loader = new Playlist.PlaylistLoader(playlist);
    		if (_loader == null) {
    			return;
    		}
           	try {
        		// On success the method returns early; on a null argument, an empty filename or an
        		// IOException, it falls through to ERROR_SAVING and an error broadcast.
        		_loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		
        		broadcastPlaylistSaved(filename);
        		return;  // successfully saved
            	}
           	catch (final IOException e) {
				e.printStackTrace();
        		}
        	}
        	
    	// error saving...
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
		}
    
    // Sets the status and stores it in the shared preferences
    private void setStatus(PlaylistStatus status) {
    	// The field and the preferences are written together, so in-process broadcasts and the
    	// static queries see the same status.
    	_status = status;
    	saveStatus("STATUS", status);
    	}
    
    private void saveStatus(final String variableName, final PlaylistStatus status) {
    	// commit() writes synchronously on the worker thread, so the stored status is up to date
    	// before the broadcast that follows.
    	final SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
        	final SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(variableName, status.name());
	            editor.commit();
        	}
    	}
    }
    
    private static PlaylistStatus readStatus(final ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        // Without a stored STATUS key the result is UNKNOWN; a stored value must be the name of a
        // PlaylistStatus constant for valueOf to accept it.
        if (prefs != null && prefs.contains("STATUS"))
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastPlaylist is stored before the broadcast is sent, so a listener that at once sends an
        // expand request finds this playlist.
        lastPlaylist = playlist;      // remember last playlist loaded, so expand action can get to it...
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        _broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one, so a later save or expand request uses
        // the expanded version.
        lastPlaylist = playlist;      // remember last playlist expanded...
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        _broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name (STALE, NOT_FOUND or ERROR_LOADING) so receivers can tell why
        // nothing was loaded.
        intent.putExtra(EXTRA_STATUS, _status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, _status.name());
        // The filename and playlist id extras are optional; receivers must test for them, because
        // the expand errors send only an id or nothing.
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        _broadcastManager.sendBroadcast(intent);
    }
    
    //===================
    // Action Constants
    //===================
    // Action constants...
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static Intent buildLoadIntent(final Context context, final String filename) {
        // Only the load action has a builder here; the intent goes straight to this service class.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio266287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so a file loaded through this intent is
        // used whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    //===================
    // Broadcast Action Constants
    //===================
    // Broadcast actions...
    private static final String ACTION_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    //===================
    // Extras
    //===================
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
}
