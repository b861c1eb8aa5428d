/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each status change goes into a
 * volatile field and into private SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can read it without a service instance. The playlist that was loaded or
 * expanded is kept in a static field that callers reach through getCurrentPlaylist. EXPAND and
 * SAVE both work on that field, so a successful LOAD or a setCurrentPlaylist call has to come
 * first. CANCEL is caught in onStartCommand before it is queued, and it flags the loader and
 * expander that are running.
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

public class Radio246059_PlaylistManager extends IntentService {
	/**
	 * The name passed to super is the name IntentService gives its worker thread, which is where
	 * onHandleIntent runs.
	 */
	public Radio246059_PlaylistManager() {
		super("Radio246059_PlaylistManager");		
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy cancel them from the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * This field is static so the playlist outlives each short-lived service instance and is still
	 * there for later EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Only onStartCommand sets this, and only to true; a new service instance starts with it
	 * false.
	 */
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy that goes into broadcast extras and the onDestroy check, while
	 * readStatus uses the copy saved in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every action and broadcast name is built from this prefix, for example
	 * getActionPrefix()+"action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, 
			context, Radio246059_PlaylistManager.class);  
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
		// the value is above 0.
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns null if the load was cancelled or failed, if the file is stale, or if it can't be
	 * read. On cancel or failure the status stays as the caller set it; the other cases set STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long stalePlaylistMillisecs) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return newPlaylist;

		try {
			// The start time is taken before load runs, so the age is measured from the moment
			// loading began.
			long startTimeMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return newPlaylist;
			// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before the
			// start, the age is over the limit and the result is STALE. A timestamp later than the
			// start gives a negative age, which also counts as stale.
			long playlistAgeMillisecs = startTimeMillisecs - loader.timestamp;
			if (stalePlaylistMillisecs > 0 &&
				((playlistAgeMillisecs < 0) || playlistAgeMillisecs > stalePlaylistMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return newPlaylist;
			}
			// The playlist is read only after the age check passes.
			newPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return newPlaylist;
	}
	
	/**
	 * Writes both copies of the status, so the field and the stored value always change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusValue.name());
				// commit writes synchronously, so the value is saved before setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored yet; otherwise it turns the stored enum name back into
	 * a value.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All the broadcast helpers need this manager, so it has to exist before the first
		// onHandleIntent.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	

	// What to do when the service is destroyed
	@Override
	public void onDestroy() {
		// This is skipped while SAVING, so a save in progress keeps its loader.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) 
			return;
		
		String action = intent.getAction();
		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			// LOADING is set first so that callers polling isLoadingOrExpanding see it for the
			// whole run.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the default is one day (24*60*60*1000 = 86,400,000 ms);
			// createLoadIntent always passes 0 instead.
			final long stalePlaylistMillisecs = 
				intent.getLongExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					(24 * 60 * 60 * 1000));
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist newPlaylist = loadPlaylist(filename, stalePlaylistMillisecs);
			// What to do if loading was cancelled while it was happening...
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}			
			if (newPlaylist != null) {
				Intent completionIntent = new Intent();
				completionIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The field is set before the broadcast is sent, so receivers that call
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = newPlaylist;
				completionIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
				completionIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				localBroadcastManager.sendBroadcast(completionIntent);
			}
			else {
				Intent completionIntent = new Intent();
				completionIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				completionIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
				completionIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(completionIntent);					
			}
		} 
		else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist initialPlaylist = getCurrentPlaylist();
			if (initialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = initialPlaylist.id;
			Playlist playlist = null;
			// The resource IDs are 0 when their extras are missing, and they are passed straight
			// to getStringArray.
			final int filesResId = 
				intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = 
				intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = 
				intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = 
				intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
			// Saving after expanding needs a non-empty filename as well as the flag.
			final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					// The expander gets the current playlist's id and folder; its description,
					// author and image URL are copied onto the expander before expand runs.
					expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = initialPlaylist.description;
						expander.author = initialPlaylist.author;
						expander.imageUrl = initialPlaylist.imageUrl;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// What to do if expanding was cancelled while it was happening...
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}						
			if (playlist != null) {
				// When the save runs afterwards, it replaces EXPANDED with SAVING and then SAVED
				// or ERROR_SAVING, so the stored status ends with the outcome of the save.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				Intent completionIntent = new Intent();
				completionIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				completionIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(completionIntent);
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} 
		else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
			// Nothing to do.
		}
	}

	/**
	 * The loader field is replaced with one that wraps the playlist, so a CANCEL or onDestroy that
	 * arrives during the save acts on this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING is set again here because EXPAND also calls this method, not just the SAVE
			// branch.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
	 * The status is always included; the filename and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);		
	}	
		
	// CANCEL is handled here, before queueing, so that running work can be stopped.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can reach work that the worker thread is doing right
		// now.
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// super is still called, so the CANCEL intent goes through the normal IntentService path;
		// onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
