/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * A CANCEL intent is caught earlier, in onStartCommand on the main thread, where it sets a flag
 * and cancels whichever loader or expander is stored in the fields. Each step goes through
 * setStatus, which writes a volatile field (used in broadcast extras) and shared preferences (read
 * by the static isLoading, isExpanding and isSaving). A successful load or expand first notifies
 * AudioService, then replaces the static current playlist, then broadcasts the result locally.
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

public class Radio246056_PlaylistManager extends IntentService {   
	/**
	 * Background service that loads, expands and saves playlists.
	 * 
	 * Progress is stored in shared preferences (see isLoading, isExpanding and isSaving)
	 * and reported through local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR).
	 * A CANCEL action aborts an ongoing operation.
	 */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	 
	/**
	 * Static, so it is shared by every service instance and every caller. It is replaced only by
	 * setCurrentPlaylist, which a successful LOAD or EXPAND also calls.
	 */
	private static Playlist currentPlaylist;
	
	public Radio246056_PlaylistManager() {
		super("Radio246056_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app867202.Radio246056.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above 0. A
	 * LOAD intent without this extra gets 86400000 ms (24 hours) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio246056_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so while a playlist is
	 * expanding both methods return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any component with a ContextWrapper can query it
	 * without binding to the service. It returns UNKNOWN when the key has never been written.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager", Context.MODE_PRIVATE); 
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Every broadcast this service sends goes through this instance, so it must exist before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
 	  // A loader working for a save is left running here; only a load in progress is marked
 	  // cancelled. A pending or running expander is cancelled whatever the status.
 	  if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
 		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	}

 	  if ((expander != null) && (expander.isPending() || expander.isRunning())) {
 		  expander.cancel();
 	  }

 	  super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
  	// Intents arrive here one at a time, after onStartCommand has already acted on any CANCEL, so
  	// the CANCEL branch below has nothing left to do.
  	if (intent != null) {
  		String action = intent.getAction();
 			if ((getActionPrefix() + "action.LOAD").equals(action)) {
 				setStatus(PlaylistStatus.LOADING);
 				String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
 				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
 				// A null or empty name fails at once with ERROR_LOADING, and the error broadcast
 				// carries neither a file name nor a playlist id.
 				if ((fileName == null) || "".equals(fileName)) {
 					setStatus(PlaylistStatus.ERROR_LOADING);
 					broadcastError(fileName, null);
 					
 				} else {
	 				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	 				// Cancellation is checked after loading returns and takes precedence even when
	 				// a playlist was read; a status of FRESH is then overwritten with
	 				// CANCELLED_LOADING.
	 				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	 					setStatus(PlaylistStatus.CANCELLED_LOADING);
	 					broadcastError(fileName, null);
	 					
	 				} else if (playlist != null) {
	 					if (playlist != null) {
	     			Intent broadcast = new Intent();
	     			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	     			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	     			// The playlist is stored before the broadcast is sent, so receivers that call
	     			// getCurrentPlaylist see the new one.
	     			setCurrentPlaylist(playlist);
	     			broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
	     			broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	     			broadcastManager.sendBroadcast(broadcast);
	 					}

	 				} else {
	 					Intent broadcast = new Intent();
	 					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	 					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	 					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
	 					broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
	 					broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
	 					broadcastManager.sendBroadcast(broadcast);
	 				}	 				
 				}
 				
 			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
 				setStatus(PlaylistStatus.EXPANDING);
 				Playlist unexpandedPlaylist = getCurrentPlaylist();
 				String playlistId = null;
 				if (unexpandedPlaylist != null) {
 					playlistId = unexpandedPlaylist.id;
 					int filesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", 0);
 					int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", 0);
 					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
 					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
 					String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
 					// Saving needs both the flag and a non-empty name. A null name still passes
 					// this check, and savePlaylist then reports ERROR_SAVING.
 					boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));  
 					
 					Playlist playlist = null;
		 			if (cancelled) {
		 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 				broadcastError(null, unexpandedPlaylist.id);
		 				return;
		 				
		 			} else if (unexpandedPlaylist != null) {
		 				Resources resources = getResources();
				 		if (resources != null) {
				 			// Kept in a field so that onStartCommand or onDestroy can cancel it
				 			// while expand is running.
				 			expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
				 	  	if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Description, image URL and author are copied from the
									// unexpanded playlist, so the built playlist keeps them.
									expander.description = unexpandedPlaylist.description;
									expander.imageUrl = unexpandedPlaylist.imageUrl;
									expander.author = unexpandedPlaylist.author;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				 	  	}
				 		}
		 			}
		 			
 					// A cancel during expansion wins over a playlist that was built anyway.
 					if ((expander != null) && (expander.isCancelled())) {
 						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 	  				broadcastError(null, playlistId);
 						
 					} else if (playlist != null) {
 						setStatus(PlaylistStatus.EXPANDED);
 						// AudioService receives the expanded playlist, before the current
 						// playlist is replaced.
 						AudioService.onPlaylistExpanded(playlist);
 	 					if (playlist != null) {
 		    			Intent broadcast = new Intent();
 		    			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
 		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 		    			setCurrentPlaylist(playlist);
 		    			broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
 		    			broadcastManager.sendBroadcast(broadcast);
 	 					}
 	 					// savePlaylist then sets SAVING and SAVED in turn, so the persisted status
 	 					// no longer reads EXPANDED, and a PLAYLIST_SAVED broadcast follows
 	 					// PLAYLIST_EXPANDED.
 	 					if (saveAfterExpanding) {
 	 						savePlaylist(playlist, fileName);
 	 					}
 	 					
 					} else {
 						setStatus(PlaylistStatus.ERROR_EXPANDING);
     				broadcastError(null, playlistId);
 					}
 				} else {
 					// With no current playlist the id is still null, so the error broadcast
 					// carries only the status.
 					setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, playlistId);
 				}
 				
 			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
 				setStatus(PlaylistStatus.SAVING);
 				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME"));
 			
 			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
 				  // Do nothing, cancelling is handled in onStartCommand
 			} 
  	}
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {  	
  	// Handled before the intent is queued, so a CANCEL takes effect while the worker thread is
  	// still busy with an earlier intent. The intent is still passed to super afterwards.
  	if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
  		if (loader != null) {
  			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  		if (expander != null) {
  			expander.cancel();
  		}
      stopSelf();  		
  	}
  	
  	return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The new loader is stored in the field before loading so it can be cancelled from the main
   * thread. The time is taken before loading, so the file's age is measured from the start of the
   * call.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist result = null;
		
  	this.loader = new Playlist.PlaylistLoader();
  	if (this.loader == null) {
  		return result;
  	}
  	try {
	  	long now = System.currentTimeMillis();
	  	
	  	loader.load(this, fileName);
	  	
	  	// The status stays LOADING in this case. onHandleIntent turns it into CANCELLED_LOADING
	  	// when cancelled; a failure alone reaches PLAYLIST_NOT_LOADED with status LOADING.
	  	if (loader.isCancelled() || loader.hasFailed()) {
  			;  // cancelled by the user or an error occurred - still return null
	  		
	  	} else {
	    	long fileAgeInMillis = now - loader.timestamp;
				// A stored time in the future (negative age) is also stale. With the default max
				// age of 86400000 and a file written 90000000 ms ago, the age exceeds the limit,
				// so the status is STALE and null is returned.
				if ((maxAgeInMillis > 0) && ((fileAgeInMillis < 0) || (fileAgeInMillis > maxAgeInMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the playlist here, before onHandleIntent makes it the
					// current playlist.
					AudioService.onPlaylistLoaded(result);
				}
	  	}
  	} catch (FileNotFoundException e) {
  		// FileNotFoundException is a subclass of IOException, so it must be caught first to report
  		// NOT_FOUND rather than ERROR_LOADING.
  		setStatus(PlaylistStatus.NOT_FOUND);
  	} catch (IOException e) {
  		e.printStackTrace();
  		setStatus(PlaylistStatus.ERROR_LOADING);
  	}
    	
  	return result;
  }
  
  /**
   * Rejects a null playlist, or a null or empty file name, with ERROR_SAVING. Otherwise it
   * replaces the loader field with one built around the playlist; onDestroy leaves that loader
   * alone because the status is then SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			  				
		} else {
			setStatus(PlaylistStatus.SAVING);
    	this.loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
				loader.save(this, fileName);
    		setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
	  		setStatus(PlaylistStatus.ERROR_SAVING);
	  		broadcastError(fileName, null);
	  	}
  	}
  }
  
  /**
   * The field keeps the latest status for broadcast extras in this instance, and the preference
   * shares it with other components.
   */
  private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
  }
  
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app867202.Radio246056.PlaylistManager", Context.MODE_PRIVATE); 
    if (prefs != null) {
  		SharedPreferences.Editor editor = prefs.edit();
  		if (editor != null) {
    		editor.putString(key, status.name());
    		editor.commit();
  		}
    }  	
  }
  
  /**
   * The current status name is the reason given to receivers. The file name and playlist id are
   * added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);  	
  }
  
	/**
	 * Receivers get only the file name; the saved playlist is the one passed to savePlaylist.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		// send a broadcast to inform that the playlist is saved
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);  	
	}
}
