/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can answer from any context without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE intents work on, so a LOAD or
 * setCurrentPlaylist call has to come first. Cancel intents are caught in onStartCommand on the
 * main thread, and onHandleIntent checks the resulting flags once the loader returns.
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

public class Radio246075_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; the EXTRA_ keys use their own prefix, which lacks the
	 * Radio246075 segment.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev516441.app867202.Radio246075.PlaylistManager.";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";
	/**
	 * Drops the trailing dot from PACKAGE_PREFIX, giving
	 * "com.mivorio.dev516441.app867202.Radio246075.PlaylistManager".
	 */
	private static final String SHAREPREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
	/**
	 * The status is stored under this key as the enum constant's name() string.
	 */
	private static final String SHAREPREFS_KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so that the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;


    public Radio246075_PlaylistManager() {
	    super("Radio246075_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio246075_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

	/**
	 * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled or
	 * failed. In the cancelled case no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
	    // Stays UNKNOWN unless one of the catch blocks runs, so a non-UNKNOWN value below means an
	    // exception happened.
	    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	    Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The current time is taken before the load, so age is measured from when loading
				// began, not from when it ended.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false)
				{
					if (maxAgeMillis > 0L)
					{
						// For example, a file stamped 90000000 ms before now with the 86400000 ms
						// default gives age 90000000 > max, so STALE. A timestamp later than now
						// gives a negative age, which also counts as stale.
						long age = now - playlistLoader.timestamp;
						if (age < 0L || age > maxAgeMillis)
						{
							// Playlist is stale
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths reach this with a set status; success and cancellation fall
			// through to return playlist.
			if (playlistStatus != PlaylistStatus.UNKNOWN)
			{
				setStatus(playlistStatus);
	            return null;
			}
		}
		return playlist;
	}

	public static String getActionPrefix()
	{
	    return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
	    currentPlaylist = playlist;
	}

    private void savePlaylist(Playlist playlist, String filename)
    {
	    // Every path that does not reach SAVED reports this status through broadcastError.
	    PlaylistStatus playlistStatus = PlaylistStatus.ERROR_SAVING;
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && "".equals(filename) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while
			// status is SAVING, so a save is not cancelled by destruction.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
            {
                return;
            }

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	            return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(playlistStatus);
			broadcastError(filename, null);
			return;
		}
		setStatus(playlistStatus);
		broadcastError(filename, null);
    }

	/**
	 * Updates both copies, so in-process code and the static readers that go through
	 * SharedPreferences see the same state.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SHAREPREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
	    Intent intent = new Intent();
	    intent.setAction(Radio246075_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Radio246075_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(SHAREPREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
		    if (edit != null)
		    {
		        edit.putString(name, status.name());
		        // commit() writes synchronously, so a readStatus call made after setStatus returns
		        // sees the new value.
		        edit.commit();
		    }
		}
	}

	/**
	 * EXTRA_STATUS takes the current status field, so callers call setStatus before this to report
	 * the right failure.
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction(Radio246075_PlaylistManager.BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Radio246075_PlaylistManager.EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    intent.putExtra(Radio246075_PlaylistManager.EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    intent.putExtra(Radio246075_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
	    return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, because an expansion can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING ||
	            status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING ||
	            status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
	    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHAREPREFS_NAME, 0);
		if (prefs != null)
		{
		    if (prefs.contains(SHAREPREFS_KEY_STATUS))
		    {
	            // saveStatus writes only enum names, so valueOf maps the value back. A missing key
	            // leaves UNKNOWN.
	            playlistStatus = PlaylistStatus.valueOf(prefs.getString(SHAREPREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		    }
		}
	    return playlistStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
	    // call.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy()
    {
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
            // The loader is cancelled by setting its state directly; the expander is cancelled
            // through cancel().
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoading reports true even
				// for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to 24 hours
				long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // createLoadIntent always puts 0L, so its intents skip the age check, and the
                // 24-hour default applies only to intents built elsewhere.
                if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // If the cancel flag or either cancelled worker is set, the outcome becomes
                // CANCELLED_LOADING, whatever loadPlaylist returned.
                if (cancelled == false &&
                    (playlistLoader == null || playlistLoader.isCancelled() == false) &&
                    (playlistExpander == null || playlistExpander.isCancelled() == false))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent newIntent = new Intent();
                            newIntent.setAction(Radio246075_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers can
                            // fetch it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            newIntent.putExtra(Radio246075_PlaylistManager.EXTRA_FILENAME, filename);
                            newIntent.putExtra(
                                Radio246075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                    else
                    {
                        Intent newIntent = new Intent();
                        newIntent.setAction(Radio246075_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                        // the loader was cancelled.
                        newIntent.putExtra(Radio246075_PlaylistManager.EXTRA_STATUS, status.name());
                        newIntent.putExtra(Radio246075_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the static playlist left by an earlier load or expansion; with
                // none set it ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
					// Missing extras give 0 for these ids, so callers must supply all four
					// string-array resource ids.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            boolean saveAfterExpanding = false;
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this check; savePlaylist then rejects it and reports
		            // ERROR_SAVING.
		            if ("".equals(filename) == false)
		            {
		                saveAfterExpanding =
		                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            }
				    // Checked before any work, so a cancel that arrived while earlier intents ran
				    // stops the expansion at once.
				    if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    expandedPlaylist = null;
	                    return;
	                }
				    else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander =
								new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null)
							{
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);
					            // The expander's constructor takes only id and folder, so the
					            // other metadata is copied from the source playlist.
					            playlistExpander.author = playlist.author;
					            playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist =
						        playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
	                // Covers a cancel that arrived during expand(), so a partial result is never
	                // published.
	                if (playlistExpander != null && playlistExpander.isCancelled())
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
                        return;
	                }
	                if (expandedPlaylist != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null)
	                    {
	                        Intent newIntent = new Intent();
	                        newIntent.setAction(Radio246075_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the current one, so a later SAVE or
	                        // EXPAND works on it.
	                        setCurrentPlaylist(expandedPlaylist);
	                        newIntent.putExtra(
	                            Radio246075_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(newIntent);
	                    }
		                if (saveAfterExpanding)
		                {
	                        // The save runs after the EXPANDED broadcast, so the status goes
	                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
	                        savePlaylist(expandedPlaylist, filename);
	                        return;
		                }
	                }
	                else
	                {
    			        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
	                }
				}
				else
				{
    			    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	                return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, but only after it checks its inputs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			    // cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while an earlier intent is still running; the queued CANCEL does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
	            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels a loader or expander that is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
