/*
 * Hosts a radio station screen that lists playlist tracks in a RecyclerView, drives playback
 * through a bound AudioService and keeps per-track cache records in step through a bound
 * AudioCacheService. onCreate gets its playlist in one of two ways: it asks
 * Radio246063_PlaylistManager to load or expand the saved JSON playlist, or it builds one straight
 * from resource arrays. When the manager is used, PlaylistManagerReceiver adopts the result.
 * Service state reaches the controls through LocalBroadcastManager receivers, which onStart
 * registers and onStop removes. The two service connections follow the same onStart/onStop
 * pairing. Context menu choices lead to ringtone setting, sharing, cache downloads and a
 * two-dialog track info flow.
 */
package com.mivorio.dev516441.app867202;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the view click, playlist item click and playlist context menu listeners
 * itself, so refreshList passes the same instance three times to PlaylistAdapter.
 */
public class Radio246063
	extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	///////////////////////////////////////////////////////////////////////////

	private static boolean enabled = true;

	///////////////////////////////////////////////////////////////////////////

	/** Determines whether the parent activity can be reached. */
	private static ReachabilityChecker dialogHelper = new ReachabilityChecker();

	///////////////////////////////////////////////////////////////////////////

	/** Set to true while the activity is retaining its instance. */
	private boolean retainingInstance;

	/**
	 * -1 means not yet resolved. onCreate replaces it with AppInfo.getAppId(this), and both share
	 * paths pass it to AppInfo.getAppName for the fallback text.
	 */
	int defaultArtwork = -1;

	///////////////////////////////////////////////////////////////////////////
	//
	//	 Service objects
	//

	/** Our audio service object. */
	private AudioService audioService;

	/**
	 * Set true in onStart as soon as bindService is called for the cache service, again in
	 * onServiceConnected, and cleared on disconnect or in onStop. It guards against a second bind
	 * and decides whether onStop unbinds.
	 */
	private boolean cacheServiceBound;

	/**
	 * Null until cacheServiceConnection connects. The cache menu handlers check it and, when it is
	 * null, start AudioCacheService with an intent carrying the URI instead.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so every start/stop cycle registers each one once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Broadcast message manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new task is started each time the cache service connects and is cancelled in onStop. It
	 * runs only after audioCacheService is set, because doInBackground reads that field.
	 */
	private CacheSyncTask cacheSyncTask;

	///////////////////////////////////////////////////////////////////////////
	//
	//	 Track info state
	//

	private View trackInfoView;

	/**
	 * Contents of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
	 * writes them to the Bundle and onCreate reads them back, so onPrepareDialog can refill the
	 * dialog after recreation. trackInfoScrollY is the description's vertical scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. The track info context
	 * item sets it and onPrepareDialog reads it. showTrackInfo, the progress dialog's cancel
	 * listener and onDestroy clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch for dialog 3. The progress dialog's cancel listener cancels it, and so
	 * does onDestroy. showTrackInfo drops the reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewTrackUrl: a live stream whose URI equals this value gets empty stream info
	 * instead of a new fetch. Declared volatile so a write made on any thread is seen by the UI
	 * thread's reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be up. onPrepareDialog fills the dialog only
	 * when it is set, and onCreate uses it to drop the 24 hour age limit on the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * True when hasResourceTracks finds tracks in the resource arrays. It decides whether onCreate
	 * loads through the playlist manager or builds the playlist directly. It also decides whether
	 * onStop saves and onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from a notification. The first of refreshList or
	 * onServiceConnected to see both a playlist and a service plays track 0 if playback is free.
	 * That call then clears it.
	 */
	private boolean autoPlayPending;

	///////////////////////////////////////////////////////////////////////////

	/** The toolbar color. */
	private int toolbarColor;

	/** The primary toolbar foreground color. */
	private int primaryColor = 0xDFFFFFFF;

	/** The secondary toolbar foreground color. */
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 * They start true and are not reassigned here, so each item is offered whenever its other
	 * conditions hold.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	///////////////////////////////////////////////////////////////////////////

	//	the list of audio items

	protected RecyclerView recyclerView;

	/**
	 * saveListState uses it to record the first fully visible row, and restoreListScroll uses it
	 * to scroll back there.
	 */
	protected LinearLayoutManager layoutManager;

	///////////////////////////////////////////////////////////////////////////

	/** The Refresh menu item. */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before refreshMenuItem exists. onCreateOptionsMenu calls
	 * showRefreshAction when it is set, and the flag is saved across recreation.
	 */
	private boolean progressActive;

	/**
	 * Keeps the refresh menu item. When false, onCreateOptionsMenu removes the item and nulls
	 * refreshMenuItem, so later show and hide calls only change progressActive.
	 */
	private boolean needRefreshAction;

	///////////////////////////////////////////////////////////////////////////

	/** The audio data playlist. */
	private Playlist playlist;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, only on a fresh start; -1
	 * means none. refreshList or onServiceConnected uses it once and resets it to -1 whether or
	 * not playback started.
	 */
	private int autoPlayTrackIndex = -1;

	private TrackInfoLoader pendingDialogTask;

	/** The current streaming mode. */
	private PlayerType streamingMode = PlayerType.STREAM;

	// Pending permission requests
	private int pendingPermissionType = -1;
	/**
	 * Both -1 means no request is pending. The type is one of the REQUEST_CODE_PERMISSION_
	 * constants and also serves as the runtime permission request code. The track is a playlist
	 * index. Every denial, cancel or completion path resets both.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * These views are looked up with findViewById on first use. onStop nulls trackTitleView and
	 * seekBar, and playTrack nulls trackTitleView, so the next user looks them up again.
	 */
	private TextView trackTitleView;

	private TextView timeCurrentView;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	///////////////////////////////////////////////////////////////////////////
	//
	//	 Variables related to player state
	//

	/** Determines whether the time is visible during blinking. */
	private boolean titleBlinkVisible = false;

	/** Blinks the current time while playback is paused. */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time view between visible and invisible. The AudioServiceReceiver
		// cases that stop the blinker also set the view visible, so it is not left hidden
		// mid-blink.
		@Override
		public void run()
		{
			if( timeCurrentView != null )
			{
				if( titleBlinkVisible )
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/** The display rotation at creation time. */
	private int lastRotation = -1;

	/**
	 * Last text passed to setTrackTitle, saved and restored across recreation. The stop handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	///////////////////////////////////////////////////////////////////////////

	/** The handler for UI messages. */
	private final Handler uiHandler = new Handler();

	///////////////////////////////////////////////////////////////////////////

	/** The toast object used to display status information. */
	private Toast toast = null;

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Starts expanding the playlist in the playlist manager service. When it is
	 * finished it will post to playlistManagerReceiver.
	 */
	private void loadPlaylist()
	{
		Intent svc = new Intent(
			"com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.action.EXPAND",
			null, // URI
			getApplicationContext(),
			Radio246063_PlaylistManager.class);

		// A fresh playlist spec is registered with setCurrentPlaylist before startService runs.
		// The shuffle mode comes from getPlaylistMode and repeat is set to OFF. The intent carries
		// the four resource array ids, the JSON file name and a flag asking for a save after
		// expanding.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio246063/radio_playlist_19";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio246063_PlaylistManager.setCurrentPlaylist(builder.build());

		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246063_track_files);
		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246063_track_titles);
		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246063_track_descriptions);
		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246063_track_types);
		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246063_playlist.json");
		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);

		// The spinner starts here. hideRefreshAction stops it when PlaylistManagerReceiver sees
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		showRefreshAction();
	}

	///////////////////////////////////////////////////////////////////////////

	private void showRefreshAction()
	{
		// If no refresh menu item ready, just set a flag to show it later.
		if( refreshMenuItem != null )
		{
			// The refresh item is ready. Show it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// Cleared once the spinner is really shown, so onCreateOptionsMenu does not start it a
			// second time.
			progressActive = false;
		}
		else
		{
			// The refresh item is not yet ready. Set progressActive so we show it later.
			progressActive = true;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void hideRefreshAction()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when no menu item exists, so a spinner request deferred before the menu was
		// built is dropped as well.
		progressActive = false;
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Determines whether the service is currently playing this activity's playlist.
	 * @return	Returns true if the audio service is initialized and is playing this object's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// isSameAs decides whether two playlists are the same one. With no service or no playlist
		// yet the result is false, and AudioServiceReceiver then ignores every broadcast.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Save scroll state

	void saveListState()
	{
		if( layoutManager != null )
		{
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is wholly on screen, for example when one row is taller than the list. It is
			// stored as 0 so restoreListScroll gets a valid index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == -1 )
			{
				listIndex = 0;
			}
			// getPreferences returns a file private to this activity, separate from the named
			// audio preferences file that holds the shuffle and repeat modes. commit writes
			// synchronously before returning, which matters because onPause calls this.
			SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
			if( p != null )
			{
				SharedPreferences.Editor e = p.edit();
				if( e != null )
				{
					e.putInt("listIndex", listIndex);
					if( this.playlist != null )
					{
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	void restoreListScroll()
	{
		SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
		if( p != null )
		{
			int listIndex = p.getInt("listIndex", 0);
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	/** Returns the SharedPreferences file for this activity. */
	private SharedPreferences getAudioPreferences()
	{
		// Holds PLAYLIST_MODE and REPEAT_MODE, which setShuffleMode and setRepeatMode write. Being
		// opened by name, it is shared by any code that uses the same file name.
		return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", Activity.MODE_PRIVATE);
	}

	///////////////////////////////////////////////////////////////////////////

	/** Returns the shuffle mode for new playlists. */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Precedence is: saved preference, then this activity's playlist, then the service's
		// shuffle mode, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the
		// stored name is no longer a ShuffleMode constant. Example: nothing saved, no playlist and
		// a service in SHUFFLE gives SHUFFLE.
		Playlist.ShuffleMode mode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if( savedMode != null )
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if( mode == null )
		{
			if( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	///////////////////////////////////////////////////////////////////////////

	/** Saves the playlist to file. */
	private void savePlaylist()
	{
		// The playlist goes through setCurrentPlaylist rather than the intent, and is registered
		// before the SAVE request is sent. The file name is the same one that onCreate's LOAD
		// intent names.
		Intent svc = new Intent(
			"com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.action.SAVE",
			null, // URI
			this,
			Radio246063_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246063_playlist.json");
		Radio246063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	///////////////////////////////////////////////////////////////////////////

	/** Attaches the playlist to the list view and starts any pending auto-play. */
	private void refreshList()
	{
		// Without a list nothing happens, including any pending auto-play, which stays set for
		// onServiceConnected.
		if( recyclerView == null )
		{
			return;
		}

		if( recyclerView.getAdapter() == null )
		{
			// The adapter receives this activity as item click and context menu listener, plus the
			// row layout. Later calls only swap the playlist, so the adapter object and its
			// listeners stay.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246063));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll is restored after the adapter has the new playlist, so the saved row index refers
		// to its rows.
		restoreListScroll();

		if( playlist != null && audioService != null )
		{
			if( autoPlayTrackIndex >= 0 )
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist. A service that is playing, or paused on
				// this playlist, is left alone. The index is reset either way, so the request runs
				// once.
				if( audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist )
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no explicit track, track 0 is auto-played only while autoPlayPending is
				// set. The early return leaves that flag untouched.
				if( !autoPlayPending )
				{
					return;
				}
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if( audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist )
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask  extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Must be assigned before execute, as cacheServiceConnection does. The background pass
		 * reconciles each playlist item's cache record with files on disk and with what the
		 * service is playing.
		 */
		Radio246063 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			// didLoad becomes true whenever a cache record is changed, and onPostExecute then
			// redraws the list. With no playlist or no cache service nothing is checked and false
			// is returned.
			boolean didLoad = false;
			if( activity.playlist != null && activity.audioCacheService != null )
			{
				// needToClean is whether the cache is enabled: available or downloaded entries are
				// kept only when it is on and their file still exists. needToLoad decides whether
				// queued downloads are started.
				boolean needToClean  = CachePreferences.isCacheEnabled();
				boolean needToLoad = CachePreferences.isAutoDownloadEnabled();

				if( activity.audioService != null )
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, currentTrack is AudioItem.empty(), and
					// matches() compares each item against that.
					AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int total = activity.playlist.size();
					// isCancelled is checked on every iteration, so onStop's cancel(true) ends the
					// pass between items.
					for( int i = 0; i < total && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if( item != null )
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);

							if( activity.audioCacheService.isItemReady(uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if( cacheItem.available )
								{
									// An entry marked available becomes unavailable unless the
									// cache is enabled and its file exists. For example, with the
									// cache disabled every available entry is flipped to
									// unavailable.
									if( !(needToClean && activity.cachedFileExists(cacheItem.fileName)) )
									{
										activity.audioCacheService.setItemAvailable(uri, false);
										didLoad = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A downloaded entry that is not marked available becomes
									// available if the cache is enabled and its file is present.
									// Otherwise its record is reset to NONE.
									if( needToClean && activity.cachedFileExists(cacheItem.fileName) )
									{
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else
									{
										// Remove this item from the cache.
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									didLoad = true;
								}

								// Queued items are downloaded; tracks no longer playing are marked stopped.
								CacheItem.CacheState cacheState = cacheItem.state;
								// cacheState is read from the cacheItem fetched before the updates
								// above. Queued entries start downloading only when auto-download
								// is on and the item is downloadable and not a live stream.
								if( needToLoad && cacheState == CacheItem.CacheState.QUEUED )
								{
									if( item.isDownloadable() && !item.type.isLiveStream() )
									{
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
								{
									// An entry marked PLAYING or STREAMING that is not the
									// service's current track on this playlist is set to STOPPED.
									if( !isPlayingThisPlaylist || !isCurrentTrack )
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										didLoad = true;
									}
								}
							}
							// The current track's state is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service
							// changes nothing here. This step runs whether or not the entry was
							// ready.
							if( isPlayingThisPlaylist && isCurrentTrack)
							{
								if( activity.audioService.isPlaying() )
								{
									if( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									didLoad = true;
								}
								else
								{
									if( activity.audioService.isPaused() )
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
										didLoad = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// no audio service so we can't tell what is playing/caching
					int total = activity.playlist.size();
					for( int i = 0; i < total && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if( item != null )
						{
							String uri = item.uri;
							if( activity.audioCacheService.isItemReady(uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if( cacheItem.available )
								{
									// continue skips entries that need no change, so didLoad is
									// set only after a real update.
									if( needToClean && activity.cachedFileExists(cacheItem.fileName) )
									{
										continue;
									}
									activity.audioCacheService.setItemAvailable(uri, false);
								}
								else
								{
									if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									if( needToClean && activity.cachedFileExists(cacheItem.fileName) )
									{
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								didLoad = true;
							}
						}
					}
				}
			}
			else if( activity.playlist != null )
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return didLoad;
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(Boolean didLoad)
		{

			// onPostExecute runs on the UI thread, so the adapter can be notified here. A
			// cancelled task skips the redraw.
			if( !isCancelled() )
			{
				if( didLoad )
				{
					// need to update controls
					if( activity.recyclerView != null  )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

			}

		}

	}

	///////////////////////////////////////////////////////////////////////////

	/** Determines whether the cached file with the specified name exists. */
	private boolean cachedFileExists(String fileName)
	{
		// A null or empty name, or a missing cache service, counts as no file. Otherwise the cache
		// service turns the name into a path, and that path is checked on disk.
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 Receivers
	//

	/** Our receiver for broadcast messages from AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context outerContext, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so another playlist's state, position and errors never reach these controls.
			if(!isPlayingThisPlaylist()) return;

			// Handle state changed message
			if( "com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action) )
			{
				// Extract the state
				String stateValue = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
				int which = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException if the state extra is missing and
				// IllegalArgumentException if it is not a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
				switch( playbackState )
				{
					// While preparing, the title shows the service's now-playing text and the
					// pause button appears before any sound. The seek bar and time reset to zero
					// and blinking stops.
					case Preparing:
						if( audioService != null )
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true); // Pause
						if( titleBlinker != null )
						{
							if( timeCurrentView != null )
							{
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if( seekBar != null )
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						syncPlayerUi();
						updateControlButtons(true); // Pause
						if( titleBlinker != null )
						{
							if( timeCurrentView != null )
							{
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Pausing starts the blinker, which keeps toggling the time view until
					// Preparing, Playing or Stopped stops it.
					case Paused:
						updateControlButtons(false); // Play
						if( titleBlinker != null )
				 		{
							titleBlinker.start();
				 		}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here.
						if( seekBar == null )
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if( seekBar != null )
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false); // Play
						if( titleBlinker != null )
						{
							if( timeCurrentView != null )
							{
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// A stop blanks the title unless it already reads no_track, so that
						// message survives a stop. Example: a station name becomes an empty title,
						// while the no_track text stays.
						if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Refresh the list so it reflects the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action) )
			{
				// Extract the playback position
				if( seekBar == null )
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if( seekBar != null )
				{
					// A missing position extra counts as 0. The value feeds both the seek bar and
					// the formatted time; without a seek bar only the time text is updated.
					int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
			}
			else if( "com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. Otherwise, while the service reports
				// Stopped, the text is blanked unless the title already reads no_track, matching
				// the Stopped case above.
				if( nowPlaying == null || nowPlaying.length() == 0 )
				{
					// show the default status text
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// Don't show the track info if we've stopped
					if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
					{
						if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						{
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if( "com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if( "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action) )
			{
				// Only non-null error messages replace the title.
				String msg = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
				if( msg != null )
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/** Our receiver for broadcast messages from the playlist manager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context outerContext, Intent intent)
		{
			String action = intent.getAction();

			if( "com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed before playlist is replaced. It is true when a service exists and
				// either has no playlist or has one that isSameAs the current local playlist.
				boolean isPlayingThisPlaylist =
						audioService != null &&
						(audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true);
				// Loaded playlists always get repeat OFF and the shuffle mode from
				// getPlaylistMode, whatever the loaded file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio246063_PlaylistManager.getCurrentPlaylist();
				if( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the list is redrawn, so the current index
					// taken from the service is in place when rows bind. The adopted playlist is
					// then saved back to its JSON file.
					syncServicePlaylist();

					refreshList();
					savePlaylist();

					// The service takes the new playlist object only if, before the swap, it was
					// playing the old one or had none.
					if( isPlayingThisPlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();

					// Ensure UI (blinking, etc) is synced with audio state
					if( audioService != null && isPlayingThisPlaylist() )
					{
						// A paused player restarts the blinker, because syncPlayerUi alone does
						// not start it.
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if( playerState == AudioService.PlaybackState.Paused )
						{
							if( titleBlinker != null )
							{
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if( "com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No saved playlist was found, so the resource tracks are expanded instead, and
				// loadPlaylist shows the refresh spinner.
				loadPlaylist();
			}
			else if( "com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same adoption as PLAYLIST_LOADED, without a save from here, because loadPlaylist
				// asked the service to save after expanding. The spinner is stopped even when no
				// playlist came back.
				boolean isPlayingThisPlaylist =
						audioService != null &&
						(audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio246063_PlaylistManager.getCurrentPlaylist();
				if( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist();
					refreshList();

					if( isPlayingThisPlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if( "com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if( "com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
				if( status != null )
				{
					// Only ERROR_EXPANDING has an effect, stopping the spinner. valueOf throws for
					// a status name that is not a PlaylistStatus constant.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:break;
					}
				}
			}
		}

		/**
		 * Copies the service's position into the newly adopted playlist and hands that playlist to
		 * the service. If the service holds a different playlist (not isSameAs), it returns
		 * without touching the service. For the same playlist with unequal contents, the service's
		 * current item is searched for in the new list, by item and then by URI, and becomes the
		 * current index when valid. In both same-playlist cases the player state is copied. With
		 * no service playlist the new one is simply set.
		 */
		private void syncServicePlaylist()
		{
			if( audioService != null && playlist != null )
			{
				Playlist p = audioService.getPlaylist();
				if( p != null )
				{
					Playlist.prepare();
					if( !p.isEqualTo((Object)playlist) )
					{
						if( !p.isSameAs(playlist) )
						{
							return;
						}
						int currentTrack = p.getCurrentIndex();
						// The service's own index is kept only while its item matches the
						// service's current item. Otherwise the new list is searched. Example: the
						// service playlist reports index -1 and its current item sits at position
						// 6 of the reloaded list, so indexOf gives 6.
						if( currentTrack == -1 || !AudioItem.areSame(p.getItem(currentTrack), audioService.getCurrentItem()) )
						{
							AudioItem item = audioService.getCurrentItem();
							if( item != null )
							{
								currentTrack = playlist.indexOf(item);
								if( currentTrack == -1 )
								{
									String uri = item.uri;
									currentTrack = playlist.indexOfUri(uri);
								}
							}
							else
							{
								currentTrack = -1;
							}
						}
						// An index that is not valid in the new list, such as -1 when neither
						// search matched, leaves the playlist's current index unchanged.
						if( playlist.isValidIndex(currentTrack))
						{
							playlist.setCurrentIndex(currentTrack);
						}
					}
					playlist.playerState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}
		}
	}

	/** Our receiver for broadcast messages from SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if( "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// Get the LocalService from the Binder when the connection is established
			ServiceBinder binder = (ServiceBinder) rawBinder;
			// The service object comes from the binder's serviceRef. Later steps check
			// audioService for null before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// We are now connected to the service. Sync state with the service's state.
			syncPlayerUi();

			// Ensure UI (blinking, etc) is synced with audio state
			if( audioService != null && isPlayingThisPlaylist() )
			{
				AudioService.PlaybackState playerState = audioService.getPlaybackState();
				if( playerState == AudioService.PlaybackState.Paused )
				{
				 	if( titleBlinker != null )
				 	{
				 		titleBlinker.start();
				 	}
				}
			}

			if( playlist != null && audioService != null )
			{
				Playlist p = audioService.getPlaylist();
				// A non-empty service playlist that isSameAs this one replaces the local object,
				// so the list and the service share one playlist instance. An empty or missing
				// service playlist is replaced by the local one. A non-empty playlist of another
				// station stays in the service.
				if( p != null && p.size() != 0 ) // if have current playlist
				{
					if( playlist.isSameAs(p) )
					{
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Same precedence as in refreshList: stopped, or paused on another playlist. An
				// explicit track index wins over autoPlayPending. Both are cleared, so whichever
				// of refreshList and this callback first has a playlist and a service uses up the
				// request.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if( autoPlayTrackIndex >= 0 )
				{
					if( canAutoPlay )
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					if( canAutoPlay )
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// Get the LocalService from the Binder when the connection is established
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache service is switched to the shared audio_cache.dat file, and a load of this
			// screen's own cache file is requested before the sync task reads item states.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio246063" + "_cache.dat");
			// A new CacheSyncTask is made for each connection, because an AsyncTask instance can
			// be executed only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio246063.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			pendingDialogTask = null;
		}
	};

	///////////////////////////////////////////////////////////////////////////

	/** Determines if external storage is mounted for reading and writing. */
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
		String state = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals(state) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread through postDelayed and re-posts itself every 1000 ms only
			// while the service reports playing. The loop therefore ends by itself after a pause
			// or stop, and syncPlayerUi starts it again.
			if( audioService != null )
			{
				if( seekBar == null )
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if( seekBar != null )
				{
					int position = audioService.getPosition();
					// -1 means the service has no position. The seek bar is still given -1 while
					// the time shows 0:00.
					if( position != -1 )
					{
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(position);
						String timeText = "0:00";
						setTimeText(timeText);
					}

					if( audioService.isPlaying() )
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if( position != -1 )
					{
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					}
					else
					{
						String timeText = "0:00";
						setTimeText(timeText);
					}

					if( audioService.isPlaying() )
					{
						// With no seek bar, the next tick is posted through the time view instead.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////

	private void setTimeText(String text)
	{
		// Looked up on first use and cached, because the control row comes from a ViewStub
		// inflated in onCreate.
		if( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if( timeCurrentView != null )
		{
			timeCurrentView.setText(text);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private static String getEventName()
	{
		// Returns "radio_event", the lower-cased "Radio" followed by "_event".
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 Lifecycle overridden methods
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio246063_activity_title);

		// This local can also become true when an unfinished track info fetch was saved, while the
		// field only mirrors the saved dialog flag. The maxAge choice below checks both.
		boolean showingTrackInfo = false;

		// Perform our custom setup.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if( stub != null )
		{
			// The stub is replaced by the radio_controls layout. -1 equals View.NO_ID, so the
			// inflated view keeps the id its own layout gives it. An inflate that returns null
			// hides the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if( inflated == null )
			{
				stub.setVisibility(View.GONE);
			}
		}

		if( playButton == null )
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}

		if( stopButton == null )
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if( stopButton != null )
		{
			stopButton.setOnClickListener(this);
		}
		// These four controls are wired without null checks, so the inflated controls layout has
		// to contain every one of them.
		for( int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat } )
		{
			findViewById(id).setOnClickListener(this);
		}

		// Create the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip requesting a layout of itself on each change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( defaultArtwork == -1 )
		{
			defaultArtwork = AppInfo.getAppId(this);
		}

		// Restore state of track info from the saved state
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// Keys read here have to match the ones onSaveInstanceState writes exactly, including
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Check if the user had the "get info" dialog up
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved unfinished fetch also counts as showing track info for the local flag, which
			// keeps the playlist load below from using the 24 hour age.
			if( pendingTrackInfoItem != null )
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title is restored at once, so it shows before the service reconnects.
			if( statusText != null )
			{
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if( intent != null )
		{
			// The auto-play extras apply only to a fresh start. On recreation the index is forced
			// to -1 and autoPlayPending to false, so rotating the screen does not restart
			// playback.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

		// If the playlist manager is not already loading for this activity, a new load starts
		// here. Otherwise onCreate only restores flags and the spinner, and the result arrives
		// through PlaylistManagerReceiver once onStart registers it.
		if( !Radio246063_PlaylistManager.isLoading(this) )
		{
			playlistExpandable = Playlist.hasResourceTracks(
				this,
				R.array.Radio246063_track_types, R.array.Radio246063_track_files);

			if( playlistExpandable )
			{
				needRefreshAction = true;
				// maxAge is 0 while track info is or was being shown. Otherwise it is 86,400,000
				// ms, which is 1000 × 60 × 60 × 24, or 24 hours. It is sent to the manager as
				// MAX_AGE_MILLISECS.
				long maxAge = 0;
				if( !this.showingTrackInfo && !showingTrackInfo )
				{
        			maxAge = 1000L * 60L * 60L * 24L; // 24 hours
				}
				Intent svc = new Intent(
					"com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.action.LOAD",
					null, // URI
					this,
					Radio246063_PlaylistManager.class);
				svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246063_playlist.json");
				svc.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(svc);
			}
			else
			{
				// Without resource tracks, the playlist is built synchronously from the resource
				// arrays and shown at once. It uses the same folder, source, modes and id that
				// loadPlaylist uses.
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.folder = "Radio246063/radio_playlist_19";
				Playlist.PlaylistExpander loaded = b.withResources(
					this,
					R.array.Radio246063_track_files,
					R.array.Radio246063_track_titles,
					R.array.Radio246063_track_descriptions,
					R.array.Radio246063_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// On recreation during a load, the restored playlistExpandable and needRefreshAction
			// are kept; only a fresh start recomputes them.
			if( savedInstanceState == null )
			{
				playlistExpandable = Playlist.hasResourceTracks(
						this,
						R.array.Radio246063_track_types, R.array.Radio246063_track_files);
				needRefreshAction = playlistExpandable;
			}

			if( Radio246063_PlaylistManager.isExpanding(this) )
			{
				showRefreshAction();
			}
		}

		// Set our volume control stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display the content ad.
		LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, view);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if( display != null )
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the foreground color from the toolbar theme.
		applyToolbarColors(-1);
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for screens whose playlist has resource tracks.
		if( playlistExpandable )
		{
			AdManager.refresh();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * serviceBindRequested is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only if both are false. onStop unbinds if either is set, so a bind
	 * that is still pending is released too.
	 */
	private boolean serviceBindRequested;
	private boolean serviceBound;

	@Override
	public void onStart()
	{
		super.onStart();

		// Connect to the service.
		streamingMode = PodcastPreferences.getPlayerType(this);
		if( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
			// The player type value 3 sent here is the same one used in every play intent and
			// assigned to audioService.playerType throughout this class.
			serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if( !cacheServiceBound )
		{
			bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			// The flag is set as soon as the bind is requested, not on connection, so onStop
			// unbinds even before the connection callback has run.
			cacheServiceBound = true;
		}

		// Register a broadcast receiver so we can display the status sent from the audio service.
		if( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( setRingtoneReceiver == null )
		{
			// Register for the SetRingtoneService events
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if( playlistManagerReceiver == null )
		{
			// Register for the playlist manager events
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246063.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs at once in case the service was already bound. While audioService is null this
		// does nothing, and onServiceConnected syncs later.
		syncPlayerUi();
	}

	/**
	 * Refreshes title, time and buttons from the service, but only while it is playing this
	 * playlist; otherwise the controls keep their current state. The title is written only when no
	 * title view is cached, that is after onStop or playTrack nulled it. The one-second progress
	 * loop is started only while the service is playing.
	 */
	void syncPlayerUi()
	{
		if( audioService != null && isPlayingThisPlaylist() )
		{
			if( audioService.hasTrack() )
			{
				if( trackTitleView == null )
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeText = null;
				if( position != -1 )
				{
					timeText = TimeFormatter.format(position);
				}
				else
				{
					timeText = "0:00";
				}
				setTimeText(timeText);
				if( audioService.isPlaying() && timeCurrentView != null )
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll position, player state and current track are saved on every pause.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The framework calls this between onStop and onDestroy when it recreates the activity for
		// a configuration change. The flag stays true from then until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// A playlist with resource tracks is saved here unless the manager is already saving it.
		if( playlistExpandable )
		{
			if( !Radio246063_PlaylistManager.isSaving(this) )
			{
				savePlaylist();
			}
		}

		if( cacheSyncTask != null )
		{
			// cancel(true) may interrupt the background pass. The next cache connection starts a
			// fresh task.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if( cacheServiceBound )
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Disconnect from the service.
		if( serviceBound || serviceBindRequested )
		{
			// unbindService is also called for a bind that has not connected yet, which drops the
			// connection request as well.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister from broadcast events.
		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if( titleBlinker != null )
		{
			titleBlinker.stop();
		}

		// Nulling these views makes syncPlayerUi write the title again after the next start, and
		// makes the seek bar's users look it up again.
		if( trackTitleView != null )
		{
			trackTitleView = null;
		}

		if( seekBar != null )
		{
			seekBar = null;
		}

		// Stops the refresh spinner and clears any deferred spinner request.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// An unfinished track info task is cancelled and released, along with the pending item and
		// the service reference.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only while a fetch is in progress, and onCreate treats its
		// presence as the track info dialog being open.
		if( pendingTrackInfoItem != null )
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown. Otherwise the key is
		// left out and onCreate falls back to 0.
		if( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// progressActive is saved under StartProgressWhenActionReady, so a spinner requested
		// before the menu existed is still shown after recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 Callback overridden methods
	//

	@Override
	public void onClick(View view)
	{
		if( view == null ) return;

		int id = view.getId();
		if( id == R.id.play )
		{
			if( audioService != null )
			{
				// Play hands this playlist to the service before asking it to play the current
				// index, or 0 without a playlist, so pressing play switches the service to this
				// station's list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", currentTrack);
				serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				String className = getEventName();
				String label = getActivityTitleForAnalytics();
			}
		}
		else if( id == R.id.pause )
		{
			if( audioService != null )
			{
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if( id == R.id.stop )
		{
			if( audioService != null )
			{
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if( id == R.id.prev )
		{
			// Previous and next go through the service only when it is playing this playlist.
			// Otherwise they just move the local playlist cursor and redraw, without starting
			// playback.
			if( isPlayingThisPlaylist() )
			{
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if( id == R.id.next )
		{
			if( isPlayingThisPlaylist() )
			{
				Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if( id == R.id.indicator_shuffle )
		{
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			// A two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
			// with a toast naming the result.
			if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				String toastText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
			}
			else
			{
				String toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
			}
		}
		else if( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
			// the cycle starts from OFF.
			switch( repeatMode )
			{
				case OFF:
				{
					String toastText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				}
				case ONE_TRACK:
				{
					String toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				}
				case ALL_TRACKS:
				{
					String toastText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object. It persists the mode as PLAYLIST_MODE, so getPlaylistMode returns it from then on. A
	 * toast appears only for non-empty text, and menu selections pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if( playlist != null )
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if( toastText != null && toastText.length() > 0 )
		{
			displayToast(toastText);
		}
	}

	/**
	 * Sends the mode to the service with setRepeatMode, sets it on the local playlist and persists
	 * it as REPEAT_MODE. A toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if( audioService != null )
		{
			audioService.setRepeatMode(mode);
		}

		if( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if( toastText != null && toastText.length() > 0 )
		{
			displayToast(toastText);
		}
	}

	/**
	 * One Toast object is created lazily and reused, its text replaced for each message, rather
	 * than a new Toast being made for every call.
	 */
	private void displayToast(String message)
	{
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Determines whether the specified URL differs from the previously-failed URL. */
	private boolean isNewTrackUrl(String url)
	{
		// A null URL never counts as new, and only exact string equality with lastBadHtml counts
		// as a repeat.
		boolean isNewUrl = url != null && !url.equals(lastBadHtml);
		return isNewUrl;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the system write-settings screen, if access is now granted, the saved
		// type and track go back into requestTypePermission for the storage check. If not, the
		// pending request is dropped.
		if( requestCode == WRITE_SETTINGS_REQUEST_CODE )
		{
			if( canWriteSettings() )
			{
				// Permission granted, so re-do the operation that required permission
				if( pendingPermissionType != -1 && pendingPermissionTrack != -1 )
				{
					requestTypePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the pending type constant (1, 2 or 3) that requestTypePermission
		// passed, so it maps straight to a system sound type. An empty grantResults, as for an
		// interrupted request, counts as denied. Pending values are cleared in every case,
		// including codes passed to super.
		switch( requestCode )
		{
			case REQUEST_CODE_PERMISSION_RINGTONE:
			{
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_PERMISSION_NOTIFICATION:
			{
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_PERMISSION_ALARM:
			{
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/** Updates the Play and Pause buttons depending on whether activity is playing. */
	private void updateControlButtons(boolean isPlaying)
	{
		// Play and pause exclude each other. Pause shows only while playing this playlist, so a
		// service playing another station still shows play here.
		boolean useShownPlaying = isPlaying && isPlayingThisPlaylist();

		// Play button is shown when we're not playing
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null )
		{
			if( useShownPlaying )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button is shown when we're playing
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			if( useShownPlaying )
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu with items.

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if( shareMenuVisible )
		{
			// When shown, the share item is always placed in the action bar with the share icon.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only when the refresh action is wanted. A spinner requested
		// earlier (progressActive) is shown now that the item exists.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( progressActive )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean needToCallSuper = true;
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			// The shuffle items leave handled false, so after the mode is set the selection is
			// also passed to super.onOptionsItemSelected and its result returned.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// Without a playlist the repeat items do nothing and also fall through to super.
			case R.id.repeat_mode_off:
			{
				if( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// With a service that has a track, the text is listening_to around the now-playing
				// title (unless it equals no_track), followed by a space and the current URI.
				// Otherwise the local playlist's current item goes through buildNowPlayingText. An
				// empty result is replaced by listening_to around the app name.
				String text = "";
				if( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					if( title != null && title.length() > 0 )
					{
						if( !title.equals(getString(R.string.no_track)) )
						{
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem current = audioService.getCurrentItem();
					if( current != null && current.hasUri() )
					{
						if( text.length() > 0 )
						{
							text += " ";
						}
						text += current.uri;
					}
				}
				else if( playlist != null )
				{
					if( playlist.getCurrentIndex() != -1 )
					{
						AudioItem current = playlist.getCurrentItem();
						text = buildNowPlayingText(current);
					}
				}

				if( text.length() == 0 )
				{
					text = this.getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtwork));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll index is saved before reloading, so the list returns to the same row
				// once the expanded playlist arrives.
				saveListState();

				// We're loading a new playlist
				loadPlaylist();

				String className = getEventName();
				String label = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if( audioService != null )
				{
					// Stop the audio service.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		// If we didn't handle it explicitly, call superclass to handle default behavior.
		if( !handled && needToCallSuper )
		{
			return super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Picks the foreground color: -1 means the toolbar theme's primary color, and primaryColor is
	 * left as it was if the theme attribute is absent. It then derives secondaryColor from the
	 * theme and tints the play, pause and stop icons and the title and time texts with the primary
	 * color.
	 */
	private void applyToolbarColors(int color)
	{
		// If no color was given, use the one that themes the toolbar.
		if( color == -1 )
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if( toolbarTheme != 0 )
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = color;
		}

		// Initialize the secondary color to the primary color.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if( toolbarTheme != 0 )
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
		}

		// Apply this to our audio controls.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if( playImage != null )
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if( pauseImage != null )
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the color of the status texts.
		TextView statusText = (TextView) findViewById(R.id.track_title);
		if( statusText != null )
		{
			statusText.setTextColor(primaryColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if( timeText != null )
		{
			timeText.setTextColor(primaryColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if( stopImage != null )
		{
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		// A swatch of -1 leaves the control row's background unchanged. The foreground color is
		// applied either way, and -1 falls back to the theme.
		if( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if( controls != null )
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

///////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio246063_activity_title);
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, view);
	}

	@Override
	protected boolean isParentReachable()
	{
		return dialogHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int trackNumber)
	{
		// Each item's id carries the track index and its group id carries the action that
		// onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm and 4
		// share. Downloadable items add 19 remove from cache, 13 cancel download, or 11 and 12
		// download. An invalid index adds nothing.
		if( playlist != null )
		{
			if( playlist.isValidIndex(trackNumber) )
			{
				AudioItem item = playlist.getItem(trackNumber);
				if( item != null )
				{
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if( ringtoneEnabled )
				{
					// The ringtone choice is offered only on devices with a phone radio.
					if( hasTelephony() )
					{
						contextMenu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if( notificationSoundEnabled )
				{
					contextMenu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
				}

				if( alarmSoundEnabled )
				{
					contextMenu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
				}

				if( shareEnabled )
				{
					contextMenu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
				}

				if( item != null && item.isDownloadable() && audioCacheService != null )
				{
					CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
					// A cached file takes priority over queue state. A queued or downloading item
					// offers cancel, and anything else offers both download choices.
					if( audioCacheService.hasCachedFile(item.uri) )
					{
						contextMenu.add(19, trackNumber, 0, R.string.audio_context_menu_remove_from_cache);
					}
					else if( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
					{
						contextMenu.add(13, trackNumber, 0, R.string.audio_context_menu_cancel_download);
					}
					else
					{
						contextMenu.add(11, trackNumber, 0, R.string.audio_context_menu_download);
						contextMenu.add(12, trackNumber, 0, R.string.audio_context_menu_add_to_cache);
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 * Determines whether the Write Settings permission has been granted

	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before API 23 (M), write settings access needs no request, so true is returned. From M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available, and only PHONE_TYPE_NONE counts
		// as no telephony.
		boolean has = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if( tm != null )
		{
			if( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				has = false;
			}
		}
		return has;
	}

	/**
	 * Stores the request, then asks the user to confirm before opening the system write-settings
	 * screen for this package. onActivityResult resumes the request under code 50. The negative
	 * button, any other button or a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch( which )
						{
							case Dialog.BUTTON_POSITIVE:
							{
								//Go to Request Permission Page
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	 * Returns a string describing the specified ringtone type.

	private String getRingtoneTypeName(int ringtoneType)
	{
		int title = 0;
		// Any type other than the three RingtoneManager sound types throws
		// IllegalArgumentException, so callers pass only those.
		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				title = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				title = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				title = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(title);
	}

	///////////////////////////////////////////////////////////////////////////

	private void showConfirmDialog(
								   String text,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument. Cancelling
		// the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	///////////////////////////////////////////////////////////////////////////

	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	/**
	 * These values serve both as the pending type and as the runtime permission request code, so
	 * onRequestPermissionsResult can map a result straight back to a sound type.
	 */
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM = 3;

	private void setAsRingtoneOrSound(int trackNumber, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and phone hardware for ringtones. Each failure shows a toast and returns. On success
		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
		if( !isExternalStorageMounted() )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
										   getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if( playlist == null )
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if( playlist.isValidIndex(trackNumber) )
		{
			item = playlist.getItem(trackNumber);
		}

		if( item != null )
		{
			if( item.type.isLiveStream() )
			{
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								  getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// If this is not a phone and it's a ringtone request then show error.
			if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
			{
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Set the track as a system sound.
			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
			ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringtoneIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);

			startService(ringtoneIntent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private void requestTypePermission(int type, int track)
	{
		// Pending values are stored first because the rationale dialog and the system prompt both
		// finish asynchronously. If storage permission is already granted, the sound is set at
		// once and the pending values are cleared. Otherwise the type becomes the request code, so
		// onRequestPermissionsResult can resume.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// Should we show an explanation?
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialogInterface, int i)
									  {
										  switch( i )
										  {
											  case Dialog.BUTTON_POSITIVE:
											  {
												  // The positive button requests with
												  // pendingPermissionType as it stands at click time.
												  ActivityCompat.requestPermissions(Radio246063.this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					pendingPermissionType);
												  break;
											  }
											  case Dialog.BUTTON_NEGATIVE:
											  {
												  pendingPermissionType = -1;
												  pendingPermissionTrack = -1;
												  break;
											  }
											  default:
											  {
												  pendingPermissionType = -1;
												  pendingPermissionTrack = -1;
												  break;
											  }
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener()
								  {
									  @Override
									  public void onCancel(DialogInterface dialogInterface)
									  {
										  pendingPermissionType = -1;
										  pendingPermissionTrack = -1;
									  }
								  });
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  type);
			}
		}
		else
		{
			switch( type )
			{
			case REQUEST_CODE_PERMISSION_RINGTONE:
			{
				setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_CODE_PERMISSION_NOTIFICATION:
			{
				setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_CODE_PERMISSION_ALARM:
			{
				setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem)
	{
		// The item id is the track index that onCreateContextMenu set, and an id of -1 goes to
		// super unhandled.
		int trackNumber = contextItem.getItemId();
		if( trackNumber == -1 )
		{
			return super.onContextItemSelected(contextItem);
		}

		switch( contextItem.getGroupId() )
		{
			case 1:   // ringtone
			{
				// Each sound type needs write settings access first. With it, the storage
				// permission step follows; without it, the user is sent to grant it.
				if( ringtoneEnabled )
				{
					if( canWriteSettings() )
					{
						requestTypePermission(REQUEST_CODE_PERMISSION_RINGTONE, trackNumber);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, trackNumber);
					}
				}
				break;
			}
			case 2:   // notification
			{
				if( notificationSoundEnabled )
				{
					if( canWriteSettings() )
					{
						requestTypePermission(REQUEST_CODE_PERMISSION_NOTIFICATION, trackNumber);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, trackNumber);
					}
				}
				break;
			}
			case 3:   // alarm
			{
				if( alarmSoundEnabled )
				{
					if( canWriteSettings() )
					{
						requestTypePermission(REQUEST_CODE_PERMISSION_ALARM, trackNumber);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, trackNumber);
					}
				}
				break;
			}
			case 4:   // share
			{
				if( shareEnabled )
				{
					Intent intent = null;
					String shareText = "";

					if( playlist != null )
					{
						AudioItem item = playlist.getItem(trackNumber);
						if( item != null )
						{
							// Share text comes from buildNowPlayingText, and only an empty result
							// is replaced by listening_to around the app name.
							String s = buildNowPlayingText(item);
							if( s.length() == 0 )
							{
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtwork));
							}
							else
							{
								shareText = s;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if( intent != null )
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:   // track info
			{
				if( playlist != null )
				{
					// This local shadows the field, which is set only for a non-null item.
					// Progress dialog 3 is then shown, and onPrepareDialog starts the fetch.
					AudioItem pendingTrackInfoItem = playlist.getItem(trackNumber);
					if( pendingTrackInfoItem != null )
					{
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:   // download and play
			{
				if( playlist != null )
				{
					AudioItem item = playlist.getItem(trackNumber);
					if( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					{
						// Two request codes from RequestCodes.next() keep the load and play
						// PendingIntents distinct, since PendingIntents with equal intents and
						// request codes are matched and reused. The play intent carries the track
						// index, player type, playlist id, manager prefix, title and a pending
						// reload of the saved playlist. It goes to the cache service with the
						// download, directly when bound or through a DOWNLOAD intent otherwise.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = item.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev516441.app867202.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackNumber);
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
						if( p != null )
						{
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
								Radio246063_PlaylistManager.getActionPrefix());
						if( title != null && !title.isEmpty() )
						{
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
						}
						Intent loadIntent = Radio246063_PlaylistManager.createLoadIntent(this, "Radio246063_playlist.json");
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if( autoplayIntent != null )
						{
							if( audioCacheService != null )
							{
								audioCacheService.download(item.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							String className = getEventName();
							String label = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:   // download
			{
				if( playlist != null )
				{
					AudioItem item = playlist.getItem(trackNumber);
					if( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					{
						// When the cache service is bound, the download is queued on it. Otherwise
						// a DOWNLOAD intent starts the service with AUTOPLAY false.
						if( audioCacheService == null )
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.enqueueDownload(item.uri);
						}
					}
				}
				break;
			}
			case 13:   // cancel download
			{
				// Cancelling works only through a bound cache service; with none nothing happens.
				if( playlist != null && audioCacheService != null )
				{
					AudioItem item = playlist.getItem(trackNumber);
					if( item != null )
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:
			case 15:   // play
			{
				playTrack(trackNumber);

				String className = getEventName();
				String label = getActivityTitleForAnalytics();
				break;
			}
			case 16:   // pause
			{
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current index, so the command is ignored for any other row.
				if( audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:   // stop
			{
				if( audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:   // reset progress
			{
				// For the current track of the playing playlist, the player is reset and its
				// stored progress set to 0. For any other track only the progress is reset, which
				// needs the cache service. The list is redrawn only when something changed.
				if( audioService != null && playlist != null )
				{
					boolean changed = false;
					// The playing track is stopped as well as its stored progress reset.
					if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if( audioCacheService != null )
						{
							audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
						}
						changed = true;
					}
					else if( audioCacheService != null )
					{
						audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
						changed = true;
					}

					if( changed )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:   // delete cached file
			{
				if( playlist != null )
				{
					AudioItem item = playlist.getItem(trackNumber);
					if( item != null )
					{
						// Same bound-or-intent split as downloading: a DELETE intent carries the
						// URI when the cache service is not bound.
						if( audioCacheService == null )
						{
							Intent deleteIntent = new Intent(
									"com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.removeCachedFile(item.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(contextItem);
		}

		return true;
	}

	/**
	 * Formats the title, then album, artist and year in parentheses, then the URI, each part only
	 * when non-empty, and wraps the result in listening_to. Example: title Song, empty album,
	 * artist Band, year 1999 and URI u give "Song (Band, 1999) u". Without a title the URI is used
	 * alone, and a null item gives an empty string before wrapping.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if( item != null )
		{
			if( item.title != null && item.title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = item.title;
				if( hasAlbum || hasArtist || hasYear )
				{
					nowPlaying += " (";
					if( hasAlbum )
					{
						nowPlaying += album;
						if( hasArtist )
						{
							nowPlaying += ", " + artist;
						}
						if( hasYear )
						{
							nowPlaying += ", " + year;
						}
					}
					else if( hasArtist )
					{
						nowPlaying += artist;
						if( hasYear )
						{
							nowPlaying += ", " + year;
						}
					}
					else if( hasYear )
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if( item.hasUri() )
				{
					if( nowPlaying.length() > 0 )
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else if( item.uri != null && item.uri.length() > 0 )
			{
				nowPlaying = item.uri;
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Records the text in statusText even when no title view exists yet, so it is saved and
	 * compared later. The view is looked up again after being nulled.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if( trackTitleView != null )
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onItemClick(int playlistIndex)
	{
		if( playlistIndex < 0 ) return;

		playTrack(playlistIndex);

		String className = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor first, then reads the item from the adapter to confirm the index.
	 * It gives the service this playlist and sends the play action with the index; nothing is sent
	 * without an adapter item or a service. trackTitleView is nulled so syncPlayerUi writes the
	 * title again. When not yet bound, binding with the play intent leads to onServiceConnected;
	 * otherwise the UI syncs right away.
	 */
	private void playTrack(int trackIndex)
	{
		// Show the new track
		if( playlist != null )
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();

		AudioItem selectedItem = null;
		if( recyclerViewAdapter != null )
		{
			selectedItem = (AudioItem) recyclerViewAdapter.getItem(trackIndex);
		}

		if( selectedItem != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			trackTitleView = null;
			if( !serviceBound )
			{
				// Connect to the service. This will result in a call to onServiceConnected(),
				// which will sync the state and register for future status broadcasts.
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// We're already connected to the service, so use the current server state
				// to sync the UI. The future status broadcasts will update the UI further.
				syncPlayerUi();
			}
		}
	}

	/**
	 * Dialog 2 shows track info in an inflated layout kept in trackInfoView, and both its OK
	 * button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the fetch. Managed dialogs are created once per id, and onPrepareDialog runs
	 * before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}

			case 3: // get track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// removeDialog drops the cached dialog, so the next showDialog(3) builds a
						// fresh one. This happens only when a task existed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, stream info, description) shows its heading,
		// divider and text only when its value is non-empty, and is set to GONE otherwise. A
		// missing title shows track_has_no_title.
		if( id == 2 )
		{
			// Fill in the track info dialog
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String s = trackInfoTitle;
					if (s == null || s.length() == 0)
					{
						s = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(s);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutCastHeadingView != null)
					{
						shoutCastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutCastHeadingView != null)
					{
						shoutCastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the new text has not been laid out yet.
							// An immediate scrollTo would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if( id == 3 ) // getting track info
		{
			// The fetch depends on the item type. Live streams use StreamInfoTask unless their URI
			// failed before. Assets are read from the app's assets through AssetInfoTask, and
			// other items through HttpInfoTask. Each callback receives the item.
			final AudioItem item = pendingTrackInfoItem;
			if( item != null )
			{
				if( item.type.isLiveStream() )
				{
					if( isNewTrackUrl(item.uri) )
					{
						// Start an asynchronous task to fetch the stream info.
						this.pendingTrackInfoItem = item;
						final AudioItem thisItem = item;

						StreamInfoTask.DownloadCallback listener = new TrackInfoLoadCallback(this, thisItem);

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
					{
						// The URL already failed before.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Item is not a live stream.

					// Start an asynchronous task to fetch the track info.
					this.pendingTrackInfoItem = item;
					final AudioItem thisItem = item;

					TrackInfoTask.Callback listener = new TrackInfoReadyListener(this, thisItem);

					// If item is in the resource assets folder, get from there.
					if( item.isAsset() )
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try
						{
							String filename = item.uri;
							// The asset path is folder + "/" + uri. The playlist's folder is used,
							// or the fixed folder string when there is no playlist, and an empty
							// folder leaves the URI as it is.
							String folder = playlist != null ? playlist.folder : "Radio246063/radio_playlist_19";
							if( folder != null && !"".equals(folder) )
							{
								filename = folder + "/" + filename;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed; the catch below shows the item's title and description.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(afd);
						}
						catch( IOException e )
						{
							// On failure the task state is cleared before the fallback is posted,
							// so a later request starts clean.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							Handler handler = uiHandler;
							if( handler != null )
							{
								handler.post(new ShowTrackInfoFallback(this, thisItem));
							}
						}

					}
					else
					{
						HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
						trackInfoTask = httpInfoTask;
						httpInfoTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, a runnable reporting that info could not be fetched is
				// posted instead.
				if( uiHandler != null )
				{
					uiHandler.post(new ShowUnableToGetInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread closes dialog 3, fills the fields and
	 * shows dialog 2. With stream info, the title gains the song title after a blank line. The
	 * stream text then lists online status, current and unique listeners, peak, max and bitrate on
	 * five lines; without stream info it is empty. Artist, album and year are always blanked and
	 * the scroll is reset to 0.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if( uiHandler != null )
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// info is compared by reference with ShoutcastInfo.empty(), the value passed
					// when a stream URL failed before.
					if( info != null && info != ShoutcastInfo.empty() )
					{
						String eol = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if( info.getSongTitle().length() > 0 )
						{
							trackInfoTitle += eol + eol + info.getSongTitle();
						}

						// online is an int, and any non-zero value reads as online.
						String onlineStatus = getString(info.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String currentListenersText =
							getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListenersText = getString(
								  R.string.metadata_max_listeners, info.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast =
							onlineStatus + eol +
							currentListenersText + eol +
							peakListenersText + eol +
							maxListenersText + eol +
							bitrateText;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Radio246063.this.showDialog(2);

					isNewTrackUrl(item.uri);
				}
			});
		}
	}
}
