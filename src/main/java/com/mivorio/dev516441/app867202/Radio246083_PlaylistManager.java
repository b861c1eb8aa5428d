/*
 * Runs load, expand and save requests for playlists one at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in a volatile status
 * field and also written to SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any ContextWrapper without binding to the service. A successfully loaded
 * or expanded playlist is stored in the static currentPlaylist. EXPAND and SAVE both read
 * currentPlaylist, so a LOAD or a setCurrentPlaylist call must come first. Cancel requests are
 * handled in onStartCommand, which sets flags that the worker checks before it reports a result.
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

public class Radio246083_PlaylistManager extends IntentService
{	// Loads, expands and saves playlists on the service's background thread.
	
    /**
     * Every action and broadcast name is built by appending to this prefix, for example
     * ACTION_PREFIX + "action.LOAD". getActionPrefix exposes it so callers can match these names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio246083." + 
    		"PlaylistManager.";

    /**
     * This is the same string as BROADCAST_EXTRA_PREFIX, so EXTRA_FILENAME and
     * BROADCAST_EXTRA_FILENAME are the same key. broadcastPlaylistSaved relies on this when it
     * puts EXTRA_FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
    
    /**
     * Both saveStatus and the static readStatus open this preferences file, so the writer and the
     * readers always see the same STATUS entry.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev516441.app867202.Radio246083.PlaylistManager";
    
    /**
     * Load a playlist file. Broadcasts a PLAYLIST_LOADED message if successful, a 
     * PLAYLIST_NOT_LOADED message if not, and an ERROR message if the filename is missing or 
     * loading was cancelled.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /** Expand the currently loaded playlist. Broadcasts a PLAYLIST_EXPANDED message if 
     * successful, and an ERROR message if not. The result is saved to the file given in the 
     * FILENAME extra if SAVE_AFTER_EXPANDING is set. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /** Save the currently loaded playlist. Broadcasts a PLAYLIST_SAVED message if 
     * successful, and an ERROR message if not */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
    /** Cancels any loading or expanding in progress and stops the service. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    /**
     * Broadcast actions share one prefix below ACTION_PREFIX. Receivers must register through
     * LocalBroadcastManager, because that is the only way they are sent.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + 
            "PLAYLIST_NOT_LOADED";
    
    /** Error can be sent for LOAD, EXPAND or SAVE (including cancellations). */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Receivers read the filename, playlist id and status extras of a broadcast under these keys.
     */
    public static final String BROADCAST_EXTRA_PREFIX = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX +
    		"PLAYLIST_ID";
    public static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + 
            "FILENAME";
    
    /** File to load from or save to. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /** Status at the time of the broadcast, included to explain errors. */
    public static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";
    
    // The playlist status is persisted and retrieved from shared prefs under this key.
    private static final String SHARED_PREFS_EXTRA_STATUS = "STATUS";
    
    // optional extra for ACTION_EXPAND: save the result to EXTRA_FILENAME
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
            "SAVE_AFTER_EXPANDING";

    /**	The max age of the playlist contents in milliseconds. Only used with LOAD. A value of 
     * 0 or less disables the check. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
            "MAX_AGE_MILLISECS";
    
    /** Resource ids of the string arrays used to expand a playlist. Only used with 
     * ACTION_EXPAND. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Maximum default age for playlists is 24 hours
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 60*60*1000*24;
    
    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * is kept after the service stops. It is replaced only after a successful load or expand, or
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    // The loader and expander currently in use, kept so that they can be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
            
    /**
     * The in-memory copy of the status, used for broadcast extras and for the SAVING check in
     * onDestroy. setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request in onStartCommand. After that, LOAD reports CANCELLED_LOADING
     * and EXPAND returns early with CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio246083_PlaylistManager()
    {	super("Radio246083_PlaylistManager");
    }
    
    public static String getActionPrefix()
    {   return ACTION_PREFIX;
    }

    /**
     * The max-age extra is 0, which turns off the freshness check in loadPlaylist. The 24-hour
     * default therefore applies only to LOAD intents that leave this extra out.
     */
    static Intent createLoadIntent(Context callingContext, String playlistFilename)
    {   Intent intent = new Intent(ACTION_LOAD, null, callingContext, Radio246083_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load was neither cancelled nor failed, and the playlist is
     * fresh enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled or failed without throwing, the status stays
     * LOADING. Example: with maxTTL 86,400,000 and a timestamp 25 hours old, the age is 90,000,000
     * ms, which exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxTTL)
    {   loader = new Playlist.PlaylistLoader();
        if (loader != null)
    	{	try
    	    {   long now = System.currentTimeMillis();
    	        loader.load(this, playlistFilename);
    	        if ((!loader.isCancelled()) && (!loader.hasFailed()))
    	        {   long playlistAge = now - loader.timestamp;
    	    	    // A negative age means the timestamp is later than now. That case fails the
    	    	    // range test and counts as stale unless the check is turned off.
    	    	    if ((maxTTL <= 0) || ((playlistAge >= 0) && (playlistAge <= maxTTL)))
                    {   Playlist playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and before it sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else
                    {   setStatus(PlaylistStatus.STALE);
                    }
    	        }
    	    }
    	    catch (FileNotFoundException e)
    	    {   setStatus(PlaylistStatus.NOT_FOUND);
    	    }
    	    catch (IOException e)
    	    {	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    	    }
        }
        return null;
    }
    
    /**
     * Replaces the shared playlist that the EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {   currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {   if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
        {   setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else
        {   setStatus(PlaylistStatus.SAVING);
            // The save loader replaces any load loader in the field. Because the status is SAVING
            // while it runs, onDestroy leaves this loader uncancelled so the save can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {	try
                {   loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                }
                catch (IOException e)
                {	e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the volatile field and the persisted copy stay in
     * step.
     */
    private void setStatus(PlaylistStatus statusVal)
    {   status = statusVal;
        saveStatus(SHARED_PREFS_EXTRA_STATUS, statusVal);
    }
    
    /** Send a PlaylistSaved broadcast message to indicate playlist has been saved 
     * successfully. **/
    private void broadcastPlaylistSaved(String playlistFilename)
    {   Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /** Persist a status value in shared preferences so callers don't have to bind to the 
     * service. */
    private void saveStatus(String key, PlaylistStatus value)
    {   SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPreferences != null)
        {	SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {	editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a status check made after
                // this call returns already sees the new value.
                editor.commit();
            }
        }
    }
    
    /** Send an Error broadcast message, with the current status and, where given, the 
     * playlist filename and id. */
    private void broadcastError(String filename, String playlistID)
    {   Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null)
        {   broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {   broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /** Is PlaylistManager currently expanding? **/
    static boolean isExpanding(ContextWrapper caller)
    {   return readStatus(caller) == PlaylistStatus.EXPANDING;
    }    

    static Playlist getCurrentPlaylist()
    {   return currentPlaylist;
    }

    /** Reads the persisted status from SharedPreferences. **/
    static boolean isLoading(ContextWrapper caller)
    {   PlaylistStatus status = readStatus(caller);
        // EXPANDING counts as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));        
    }

    /** Reads the persisted status from SharedPreferences. **/
    static boolean isSaving(ContextWrapper caller)
    {   PlaylistStatus status = readStatus(caller);
        // EXPANDING counts as saving as well, because an expand can end with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));        
    }

    /** Reads the persisted status from SharedPreferences. **/
    private static PlaylistStatus readStatus(ContextWrapper caller)
    {   PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = caller.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREFS_EXTRA_STATUS)))
        {   result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    SHARED_PREFS_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate()
    {   super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A load in progress is cancelled unless the status is SAVING, so that a save using the same
     * loader field is not cut off. A running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {   if (status != PlaylistStatus.SAVING)
        {   if (loader != null)
            {   if ((loader.isRunning()) || (loader.isPending()))
                {   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {   if ((expander.isRunning()) || (expander.isPending()))
            {   expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time. Each branch sets an in-progress status
     * first and ends with a broadcast or a status change.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {   if (intent != null)
        {   final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {   setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 60*60*1000*24 = 86,400,000 ms, which
                // is 24 hours.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_PLAYLIST_AGE);
                if ((playlistFilename == null) || ("".equals(playlistFilename)))
                {   setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {   Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAge);
                    // Don't report a result if loading or expanding was cancelled.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || 
                            ((expander != null) && (expander.isCancelled())))
                    {   setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist == null)
                    {   Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {   setCurrentPlaylist(playlist);
                        // Broadcast an intent to indicate that the playlist has been updated
                        if (playlist != null)
                        {   Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {   setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String unexpandedPlaylistId = null;
                // Expansion works on the shared playlist, so it needs an earlier LOAD or
                // setCurrentPlaylist. Without one it reports ERROR_EXPANDING with no id.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {   setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {   unexpandedPlaylistId = unexpandedPlaylist.id;
                    // All four id extras are needed. A missing one reads as 0, which is not a
                    // valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfterExpand can be true
                    // with no filename. savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(targetFilename)) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started stops here, without creating
                    // an expander.
                    if (cancelled)
                    {   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else
                    {   Resources resources = getResources();
                        if (resources != null)
                        {   this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.folder);
                            if (expander != null)
                            {   String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Header fields are copied so the expanded playlist keeps the
                                // author, image and description of the unexpanded one.
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.description = unexpandedPlaylist.description;
                                Playlist.PlaylistExpander playlistSummary = 
                                        expander.expand(trackFiles, trackTitles, trackDescriptions, 
                                                trackTypes);
                                playlist = playlistSummary.build();
                            }
                        }
                    }
                    // Cancellation during expand takes priority over any playlist that was built.
                    if ((expander != null) && (expander.isCancelled()))
                    {   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlist != null)
                    {   setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. currentPlaylist is then replaced just before
                        // the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast an intent to indicate that the playlist has been updated.
                        if (playlist != null)
                        {   Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast. The status then changes from
                        // EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                        {   savePlaylist(playlist, targetFilename);
                        }
                    }
                    else
                    {   setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {   setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, targetFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {   // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. Cancellation therefore acts at once
     * instead of waiting behind queued work. stopSelf leads to onDestroy, and the CANCEL intent
     * still queued is ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {   if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {   cancelled = true;
            if (loader != null)
            {   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {   expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
