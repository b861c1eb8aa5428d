/*
 * Shows a list of radio stations with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onCreate either builds the playlist
 * straight from resource arrays or asks the Radio246059_PlaylistManager service to load or expand
 * it; PlaylistManagerReceiver then installs the result and hands it to the player. onStart binds
 * the audio and cache services and registers three local broadcast receivers, and onStop saves the
 * list, unbinds and unregisters them. When the service's playlist isSameAs the activity's, the two
 * share one Playlist object, and only then do state broadcasts update the title, the time and the
 * play/pause buttons. Context menu entries set a track as a sound, share it, show its info in a
 * dialog or manage its cached download, and the permission steps carry their request through
 * pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev516441.app867202;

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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Radio station list with playback controls.
 */
public class Radio246059 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the shared preferences file that getPrefs opens for PLAYLIST_MODE and REPEAT_MODE.
	 * The list scroll position goes to getPreferences, which is a separate, per-activity file.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev516441.app867202.AudioActivity";
	/**
	 * Becomes the playlist's folder. Asset paths for track info are built under it, and
	 * SetRingtoneService receives it as the audio folder.
	 */
	public static final String PLAYLIST_ID = "Radio246059/radio_playlist_15";
	/**
	 * File name sent to the playlist manager in LOAD, SAVE and EXPAND intents, and to
	 * createLoadIntent for the download-then-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Radio246059_playlist.json";
	/**
	 * The two dialog ids work as a pair: preparing the loading dialog starts the info task, and
	 * when the task reports back, the loading dialog is replaced by the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_LOADING_ID = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is
	 * distinct from the codes 1 to 3 used for the storage permission.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Background color for the music controls, taken from onToolbarSwatchReady when it is passed a
	 * swatch other than -1.
	 */
	private int toolbarSwatch;
	/**
	 * -1 means the value is not set yet. onCreate fills it from AppInfo.getAppId, and it is passed
	 * to AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	private static boolean enabled = true;
	/**
	 * Remembers which sound (1 ringtone, 2 notification, 3 alarm) and which track are waiting on a
	 * permission answer, so the request can finish later in onActivityResult or
	 * onRequestPermissionsResult. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One static checker is shared by all instances of this activity and is used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Starting tint for the controls. applyToolbarColor replaces it with the theme's color or with
	 * a color passed in.
	 */
	private int textColor = -536870913;
	private int textColorAlt = -536870913;
	/**
	 * Last text given to setTrackTitle. It survives recreation through the saved bundle and is
	 * compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	/**
	 * serviceBound is set only by the connection callback. serviceBindRequested is set when
	 * bindService is called, so that onStart does not bind a second time while a connection is
	 * still on its way and onStop still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Whether the next blink tick shows the time display (true) or hides it (false).
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so the runnables posted to it run on the thread that
	 * owns the activity's views.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track whose info is being fetched. It is saved to the bundle, and a non-null value on
	 * restore counts as a visible info dialog when onCreate chooses the playlist max age.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Content view of the info dialog. It is inflated in onCreateDialog, filled in onPrepareDialog
	 * and read in onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. onServiceConnected and refreshList
	 * each play it; whichever first has both a playlist and a service uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True on a fresh launch that did not come from a notification. It asks for track 0 under the
	 * same rule as autoPlayTrack.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
	 * checks it and shows the spinner once the menu item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Result of Playlist.hasResourceTracks. It chooses between the manager's load/expand path and
	 * a static build, and it gates the save in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh menu item is kept. When false, onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedConfig;
	/**
	 * View references are looked up lazily on first use. onStop clears seekBar and trackTitleView
	 * so the next start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The running info fetch. It is cancelled when the loading dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI that isNewHtml treats as already seen. It is kept across recreation under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Text fields for the info dialog. setTrackInfo fills them, and they are saved to the bundle
	 * so the dialog can be refilled after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Connection to the playback service. On connect it brings the activity's playlist and the
	 * service's playlist together, then runs any auto-play request that was waiting for the
	 * service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceRef.get(), which can yield null; later
			// uses check audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are merged below, so the title and buttons only change
			// here if the service already plays a list that isSameAs this one.
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// If the service holds a non-empty list that isSameAs this one, the activity takes the
			// service's object so both share the current index and state. If the service's list is
			// empty or missing, it is given this list. A different non-empty service list is left
			// alone.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the service's copy of the same playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play starts only when the service is stopped, or is paused on another list.
				// For example, a service paused on this same list gives isPaused true and isSameAs
				// true, so mayAutoPlay is false and the paused track is not restarted.
				final boolean mayAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A named track takes priority. Both flags are cleared even when nothing plays, so
				// refreshList cannot start the track a second time.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// With no named track, a fresh launch starts the first track under the same rule.
				if (autoPlayPending)
				{
					// Plays track 0 under the same condition as the named track above.
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared here. The audioService reference stays set until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Once connected it selects the cache file, requests a load,
	 * and starts CacheSyncTask, which reconciles each track's cache state with the playlist and
	 * the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The file is switched before the load request, so the load is made after the switch.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio246059_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio246059.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips blinkVisible. Starting from false, the first tick hides the time, the second
	 * shows it, and so on, until stopBlinking stops the timer and leaves the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle the visibility of the time display
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress loop that reads the service position once a second. It reposts itself only while
	 * the service is playing, so pausing or stopping ends the loop after one more update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the service has none. The seek bar then gets -1 and
					// the time reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the next tick is posted on
				// the time view instead.
				final int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Title reported to the shared analytics code in the base activity.
		return getString(R.string.Radio246059_activity_title);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#isDetailActivity
	 * ()
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#isParentReachable
	 * ()
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Uses the static parentChecker with the given string argument.
		return parentChecker.isReachable(this,
				"material");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#onUserLeaveHint
	 * ()
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate runs first, so the content view (audio_main, from setContentView)
		// exists before the lookups below.
		super.onCreate(savedInstanceState);
		// This manager registers and unregisters all three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set title
		setToolbarTitle(R.string.Radio246059_activity_title);
		// The control bar is inflated from radio_controls. With -1 (View.NO_ID) as the inflated
		// id, the inflated root keeps whatever id its own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached and dispatch to onClick, which tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// Unlike the buttons above, these four views are not null-checked, so the inflated layout
		// must contain each of them.
		for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
		{
			findViewById(id).setOnClickListener(this);
		}
		// Create the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Get the accent color
		if (accentColor == -1)
		{
			// Filled only while accentColor still holds -1.
			accentColor = AppInfo.getAppId(this);
		}
		// restore saved state, if any
		boolean showOnRestore;
		// showOnRestore becomes true when the info dialog was open or an info fetch was under way.
		// It is used below to pick the playlist max age.
		if (savedInstanceState != null)
		{
			showOnRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showOnRestore;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
			{
				showOnRestore = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restoring the refresh and expandable flags lets the menu and onStop behave as before
			// recreation, even when the manager is still busy and the playlist branch below does
			// not run.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showOnRestore = false;
		}
		// Check for auto-play track
		boolean fromNotification;
		final Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is read only on a fresh creation, so recreating the activity (for
			// example on rotation) does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// For example, a fresh start without the fromNotification extra gives true, and track 0
		// plays once the service is stopped. Starting from a notification, or being recreated,
		// gives false.
		autoPlayPending = savedInstanceState == null && fromNotification == false;
		// When the manager is already loading or expanding, no new request is sent. The playlist
		// then arrives later through PlaylistManagerReceiver.
		if (!Radio246059_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if the playlist is expandable
			playlistExpandable = Playlist.hasResourceTracks(this,
				R.array.Radio246059_track_types, R.array.Radio246059_track_files);
			// Expandable playlists go to the manager's LOAD action. PlaylistManagerReceiver
			// handles the outcome and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				// Get the cached playlist file
				needRefreshAction = true;
				// The max age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, on a normal start.
				// It is 0 when the info dialog is open or was being loaded.
				long maxAge = 0;
				if (!showingTrackInfo && !showOnRestore)
				{
					maxAge = 1000 * 60 * 60 * 24;
				}
				final Intent loadIntent = new Intent(
					"com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.action.LOAD", null,
					this, Radio246059_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
				loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge);
				startService(loadIntent);
			}
			else
			{
				// Build default statically from resources
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The folder is set before withResources runs, so the resource tracks are built
				// under PLAYLIST_ID.
				builder.folder = PLAYLIST_ID;
				final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
					R.array.Radio246059_track_files,
					R.array.Radio246059_track_titles,
					R.array.Radio246059_track_descriptions,
					R.array.Radio246059_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				// Repeat starts OFF even though setRepeatMode stores REPEAT_MODE. Only the shuffle
				// mode is read back from preferences.
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				// The static build is shown right away. refreshList also starts auto-play if the
				// service is already bound.
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh start; after recreation the restored values
			// above are kept.
			if (savedInstanceState == null)
			{
				// Determine if the playlist is expandable
				playlistExpandable = Playlist.hasResourceTracks(this,
					R.array.Radio246059_track_types, R.array.Radio246059_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the options menu does not exist yet, showRefreshIndicator records the request in
			// startProgressWhenReady instead.
			if (Radio246059_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		// Add ad to tab area
		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Called when the activity is destroyed.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancels the info fetch with interruption and drops the references. The services
		// themselves are unbound in onStop, not here.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		// Always call the superclass
		super.onDestroy();
	}
	
	/**
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The ad banner is refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	/**
	 * Start: The activity is about to become visible.
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Remember the stream type
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind services
		if (!serviceBound && !serviceBindRequested)
		{
			// The flag is set before bindService and stays true until onStop, which makes this
			// block run once per start.
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null,
				this, AudioService.class);
			// The player type extra uses the same value 3 that is written to
			// audioService.playerType elsewhere in this activity.
			startIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			// Setting cacheBound right after the bind request keeps a second onStart from binding
			// again before the connection callback arrives.
			cacheBound = true;
		}
		// Set up service broadcast receiver
		if (audioServiceReceiver == null)
		{
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts. Each receiver is registered only when its field is null, and onStop sets
			// the fields back to null.
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
					filter);
			}
		}
		// Set up playlist manager broadcast receiver
		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
			}
		}
		// Update the controls
		updatePlaybackUi();
	}

	/**
	 * Inflate the options menu
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#
	 * onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The share action is promoted to the action bar with its icon, or removed when
		// showShareAction is false.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept so showRefreshIndicator and hideRefreshIndicator can expand and
		// collapse its action view. A spinner that was requested before the menu existed starts
		// now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the options menu selection
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#onOptionsItemSelected
	 * (android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// handled starts as true and is set to false for items that should also reach
		// super.onOptionsItemSelected.
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.share:
		{
			// Handle share
			String text = "";
			// Share text uses the service's now-playing text and the current item's URI. For a
			// title "Station A" and a URI "u" it becomes the listening_to string with "Station A",
			// followed by " u".
			if (audioService != null && audioService.hasTrack())
			{
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				final AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the playlist's current item is described instead.
				text = buildListeningToText(playlist.getCurrentItem());
			}
			// When neither source gives text, the app name is shared instead.
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		}
		case R.id.refresh:
		{
			// Handle refresh
			saveListState();
			// The current list position is saved first. The spinner started by expandPlaylist
			// stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		// Stop is sent to the service as an intent carrying the service's own stop action.
		case R.id.stop:
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.shuffle_mode_off:
		{
			// The shuffle entries update the mode but leave handled false, so the base class also
			// receives the item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
		{
			// Repeat entries need a playlist; without one the item goes to the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
		}
		default:
		{
			handled = false;
			break;
		}
		}
		// Unhandled items fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Codes 1, 2 and 3 are the ones setSoundFromPermission passes when it requests storage
		// access, standing for ringtone, notification and alarm. The stored pendingTrackIndex says
		// which track to use.
		switch (requestCode)
		{
		case 1:
		{
			// If permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			// If permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			// If permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// The pending request is cleared for every code, including the ones passed on to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used. Access is checked again with canWriteSettings after the
		// user returns from the system screen.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			// If access was granted, the stored request continues in setSoundFromPermission, which
			// may next ask for storage permission. If not, the pending request is dropped.
			if (canWriteSettings())
			{
				// See if a permission request is pending
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					// Finish what we started
					setSoundFromPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prepare the dialog for display
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// These dialogs are created once in onCreateDialog and prepared again on each showDialog.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO_ID:
		{
			// Set all the info
			if (showingTrackInfo && trackInfoView != null)
			{
				// Each field below follows one pattern: a non-empty value shows its heading,
				// divider line and text, and an empty or null value hides all three with GONE.
				TextView tv;
				// Title text
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					String title = trackTitle;
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}
				// Artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				// Album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				// Year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				// Shoutcast info
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description text
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView tv4 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv4 != null)
					{
						tv4.setText(trackDescription);
						tv4.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring
						// trackInfoScrollY. showTrackInfo sets that value to 0 for a fresh dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv4 != null)
					{
						tv4.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		// Preparing the loading dialog is what starts the fetch, so callers set pendingAudioItem
		// and then call showDialog.
		case DIALOG_TRACK_LOADING_ID:
		{
			// Get the item
			final AudioItem item = pendingAudioItem;
			// Start the task
			if (item != null)
			{
				// For a live stream, a URI equal to lastBadHtml skips the network fetch and shows
				// the dialog with empty stream info.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingAudioItem = item;
						trackInfoTask = new StreamInfoTask(new TrackInfoDownloadCallback(this, item));
						((StreamInfoTask) trackInfoTask).execute(new String[] {item.uri});
					}
					else
					{
						// We already tried it so just use what we got
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					return;
				}
				// Start loading what we need to know
				pendingAudioItem = item;
				final TrackInfoTask.Callback listener = new TrackInfoDisplayListener(this, item);
				// Assets are opened under the playlist folder. For example, the folder PLAYLIST_ID
				// and the URI "a.mp3" open "Radio246059/radio_playlist_15/a.mp3"; an empty folder
				// leaves the URI as is.
				if (item.isAsset())
				{
					trackInfoTask = new AssetInfoTask(listener);
					AssetFileDescriptor afd = null;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
						if (folder != null
							&& !"".equals(folder))
						{
							path = folder + "/" + path;
						}
						afd = getAssets().openFd(path);
						((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[] {afd});
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the task and item are cleared, and a
						// posted runnable shows the empty-info result instead of leaving the
						// loading dialog up.
						e.printStackTrace();
						trackInfoTask = null;
						pendingAudioItem = null;
						if (handler != null)
						{
							handler.post(new ShowEmptyTrackInfoRunnable(this, item));
						}
					}
				}
				else
				{
					// Tracks that are neither assets nor live streams are fetched over HTTP from
					// their URI.
					trackInfoTask = new HttpInfoTask(listener);
					((HttpInfoTask) trackInfoTask).execute(new String[] {item.uri});
				}
			}
			else
			{
				if (handler != null)
				{
					// With no pending item, for example after an unexpected recreation, an error
					// runnable is posted instead.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	/**
	 * Create dialogs
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO_ID:
		{
			// Build the dialog
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			// The OK button and a cancel both clear showingTrackInfo, so a closed dialog is not
			// reopened after recreation.
			final android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(this);
			dlgAlert.setTitle(R.string.track_info_dialog_title);
			dlgAlert.setView(trackInfoView);
			dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
					int whichButton)
				{
					showingTrackInfo = false;
				}
			});
			dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = dlgAlert.create();
			break;
		}
		case DIALOG_TRACK_LOADING_ID:
		{
			// The indeterminate loading dialog: cancelling it cancels the fetch and removes the
			// dialog, so the next showDialog builds it afresh.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling does nothing while no task is running.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingAudioItem = null;
						removeDialog(DIALOG_TRACK_LOADING_ID);
					}
				}
			});
			dialog = progress;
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

	/**
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Remember the current list position
		saveListState();
		// Cleared on every pause and set again only when a configuration change retains state.
		retainedConfig = false;
	}

	/**
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Radio246059_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling stops the sync loop at its next isCancelled check, and its result is then not
		// applied.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbind services
		if (serviceBound || serviceBindRequested)
		{
			// The playback connection is unbound whether it finished connecting or was only
			// requested.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Stops the time display from blinking.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		// Clearing trackTitleView also makes updatePlaybackUi write the title from the service
		// again on the next start, because it sets the title only while this reference is null.
		trackTitleView = null;
		seekBar = null;
		// Also resets startProgressWhenReady, so a restarted activity does not show a stale
		// spinner.
		hideRefreshIndicator();
	}

	/**
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The in-flight item is saved so that onCreate can tell a fetch was under way.
		if (pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is showing; otherwise the older
		// trackInfoScrollY is saved as it is.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * 
	 * @see android.app.Activity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.PlaylistAdapter.ContextMenuListener#onCreateContextMenu
	 * (android.view.ContextMenu, int)
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu,
		final int position)
	{
		// Create the context menu
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Every entry uses its group id to name the action and its item id to carry the list
			// position, which onContextItemSelected reads back.
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
			// Cache entries depend on state: a cached file offers removal (19), a queued or
			// downloading item offers cancel (13), and anything else offers download-and-play (11)
			// and add-to-cache (12).
			if (item != null && item.isDownloadable() && audioCacheService != null)
			{
				final CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
				if (audioCacheService.hasCachedFile(item.uri))
				{
					menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
				}
				else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download);
					menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#onContextItemSelected
	 * (android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateContextMenu.
		final int position = item.getItemId();
		if (position != -1)
		{
			final int groupId = item.getGroupId();
			// Group 6 (track info) only records the item and shows the loading dialog. The fetch
			// starts in onPrepareDialog.
			if (groupId == 6)
			{
				// Track info
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// The info dialog is shown once the track info has been loaded
						pendingAudioItem = track;
						showDialog(DIALOG_TRACK_LOADING_ID);
					}
				}
				return true;
			}
			switch (groupId)
			{
			// Groups 1 to 3 first need the write-settings permission. setSoundFromPermission then
			// checks storage permission before setting the sound.
			case 1:
			{
				// Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundFromPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2:
			{
				// Notification sound
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundFromPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3:
			{
				// Alarm sound
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundFromPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4:
			{
				// Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							// If the built text is empty, the app name is shared instead.
							String text = buildListeningToText(track);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11:
			{
				// Download and play when done
				if (playlist != null)
				{
					// Group 11 builds a PLAY intent for AudioService with the track index, the
					// playlist id and a nested PendingIntent that reloads the playlist file, then
					// passes it to the download so playback can start once the file is cached.
					final AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable()
						&& !track.type.isLiveStream())
					{
						// Fresh request codes keep each PendingIntent distinct from those made by
						// earlier selections, since with flags 0 a matching PendingIntent would be
						// reused with its old extras.
						final int autoPlayRequestCode = RequestCodes.next();
						final Playlist list = playlist;
						final String title = track.title;
						final Intent actionIntent = new Intent(
							"com.mivorio.dev516441.app867202.audio.action.PLAY", null,
							this, AudioService.class);
						actionIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
							position);
						actionIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
						if (list != null)
						{
							actionIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID",
								list.id);
						}
						actionIntent.putExtra(
							"com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
							Radio246059_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							actionIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE",
								title);
						}
						final Intent loadIntent = Radio246059_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
						actionIntent.putExtra(
							"com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent intent = PendingIntent.getService(this,
							autoPlayRequestCode, actionIntent, 0);
						if (intent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true,
									intent);
							}
							else
							{
								// Without a bound cache service, the same request goes to
								// AudioCacheService as a DOWNLOAD intent carrying the autoplay
								// PendingIntent.
								final Intent downloadIntent = new Intent(
									"com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
									"com.mivorio.dev516441.app867202.extra.FROM_URI", track.uri);
								downloadIntent.putExtra(
									"com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
									"com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT",
									intent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Shown when the play PendingIntent is null.
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable()
						&& !track.type.isLiveStream())
					{
						// Group 12 caches without autoplay, either through a DOWNLOAD intent or
						// straight into the bound service's queue. Live streams and
						// non-downloadable tracks are ignored.
						if (audioCacheService == null)
						{
							final Intent downloadIntent = new Intent(
								"com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
								"com.mivorio.dev516441.app867202.extra.FROM_URI", track.uri);
							downloadIntent.putExtra(
								"com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.enqueueDownload(track.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && audioCacheService != null)
				{
					// Group 13 cancels a download, and only when the cache service is bound.
					final AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Play
				playTrack(position);
				// Playing from the menu matches onItemClick, including the analytics calls.
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isPlayable(position))
				{
					// Pause and stop act only when the service is playing this same list and the
					// chosen position is playable.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isPlayable(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Reset progress
				if (audioService != null && playlist != null)
				{
					// update records whether the player or the cache changed, so the list is
					// redrawn only then.
					boolean update = false;
					final boolean isSameList = playlist
						.isSameAs(audioService.getPlaylist());
					// The player is reset only if it is playing this list. The cached progress for
					// the position is zeroed whenever the cache service is bound.
					if (isSameList && playlist.isPlayable(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						update = true;
					}
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position),
							0);
						update = true;
					}
					if (update)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete cached file
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// Group 19 deletes the cached file, through a DELETE intent when the cache
						// service is not bound.
						if (audioCacheService == null)
						{
							final Intent deleteIntent = new Intent(
								"com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI",
								track.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.removeCachedFile(track.uri);
						}
					}
				}
				break;
			}
			default:
			{
				// Unknown groups go to the base class instead of returning true.
				return super.onContextItemSelected(item);
			}
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.PlaylistAdapter.ItemClickListener
	 * #onItemClick(int)
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands this activity's playlist to the service and plays its current index,
				// or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop go to the service as intents; nothing happens before the service
				// is connected.
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// If the service plays this list, the service moves to the previous track.
				// Otherwise only the playlist cursor moves and the list is redrawn, with no
				// playback.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Next mirrors previous, advancing the cursor with the MANUAL reason when the
				// service is on another list.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// The toggle reads getShuffleMode, which prefers the stored preference over
					// the playlist's own mode.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle through the repeat modes
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// the mode counts as OFF, so the first tap gives ONE_TRACK.
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
				}
			}
		}
	}

	/*
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when the toolbar color is ready.
	 * 
	 * @param swatch Swatch color, or -1.
	 * @param color Color to use for the controls.
	 * @see com.mivorio.dev516441.app867202.MivorioActivity#
	 * onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int color)
	{
		// -1 means there is no swatch, so the background is left as it is and only the control
		// tint is updated.
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
			// Change music bar color
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		// The color argument is passed on, so a value of -1 makes applyToolbarColor use the theme
		// color.
		applyToolbarColor(color);
	}

	/**
	 * Set the default content view.
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		// This layout must supply the ids used in onCreate, including music_controls, recycler and
		// contentAdLayout.
		setContentView(R.layout.audio_main);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev516441.app867202.MivorioActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad()
	{
		// The banner is shown again after the delayed ad load, using the same layout as onCreate.
		super.onDelayedAdLoad();
		// Add ad to tab area
		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Tints the controls and text with the toolbar color, where -1 means the theme's primary
	 * color. textColorAlt is derived afterwards from the final textColor.
	 */
	private void applyToolbarColor(final int forcedColor)
	{
		if (forcedColor == -1)
		{
			// Use the toolbar theme's color
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// If the theme attribute cannot be resolved (0), textColor keeps its previous value.
			if (attr != 0)
			{
				final Context theme = ThemeUtils.resolveTheme(this, attr);
				textColor = ThemeUtils.getPrimaryColor(theme);
			}
		}
		else
		{
			textColor = forcedColor;
		}
		textColorAlt = textColor;
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			final Context theme = ThemeUtils.resolveTheme(this, attr);
			textColorAlt = ThemeUtils.getSecondaryColor(theme, textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN keeps each icon's shape and alpha and replaces its color with textColor.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById(R.id.pause);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		play = (ImageView) findViewById(R.id.stop);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Get the shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Lookup order: the stored PLAYLIST_MODE, then the playlist's mode, then the service's
		// mode, then SEQUENTIAL.
		Playlist.ShuffleMode order = null;
		final String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedOrder != null)
		{
			// valueOf throws IllegalArgumentException if the stored name does not match a
			// ShuffleMode constant.
			order = Playlist.ShuffleMode.valueOf(savedOrder);
		}
		// See if playlist or player has one
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Set the repeat mode and remember it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Updates the service, the playlist and the stored REPEAT_MODE. commit writes
		// synchronously before the toast is shown.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Save the current playlist.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
			"com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.action.SAVE",
			null, this, Radio246059_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// The playlist reaches the manager through the static setCurrentPlaylist, because the SAVE
		// intent carries only the file name, so this call must come before startService.
		Radio246059_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Set the shuffle mode and remember it.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		// Both the activity's list and the service's list are updated; they may be the same
		// object.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		// The mode is stored as PLAYLIST_MODE, which getShuffleMode reads first.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Returns whether the playlist currently being used is the same
	 * one playing in the service.
	 */
	private boolean isPlayingPlaylist()
	{
		// Central check used by the receivers, the buttons and the UI updates: true only when both
		// exist and the lists are the same by isSameAs.
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Builds "title (artist, album, year)" followed by the URI, using only the parts that are
	 * present, and wraps it in the listening_to string.
	 */
	private String buildListeningToText(@Nullable AudioItem item)
	{
		String listeningToText = "";
		if (item != null)
		{
			String title = "";
			String album = "";
			String year = "";
			String artist = "";
			if (item != null)
			{
				title = item.title;
				artist = item.artist;
				album = item.album;
				year = item.year;
			}
			// Add track title and info, if set
			if (title != null && title.length() > 0)
			{
				// Bit 1 marks an artist, bit 2 an album and bit 4 a year. For example, artist "A"
				// and album "B" with no year give 3, and the title "News" becomes "News (A, B)".
				int trackBits = 0;
				if (artist != null && artist.length() > 0)
				{
					trackBits |= 1;
				}
				if (album != null && album.length() > 0)
				{
					trackBits |= 2;
				}
				if (year != null && year.length() > 0)
				{
					trackBits |= 4;
				}
				if (trackBits != 0)
				{
					title += " (";
					if ((trackBits & 1) != 0)
					{
						// Artist, album and year
						title += artist;
						if ((trackBits & 2) != 0)
						{
							title += ", " + album;
						}
						if ((trackBits & 4) != 0)
						{
							title += ", " + year;
						}
					}
					else if ((trackBits & 2) != 0)
					{
						// Album and year
						title += album;
						if ((trackBits & 4) != 0)
						{
							title += ", " + year;
						}
					}
					else
					{
						// Year only
						title += year;
					}
					title += ")";
				}
				// Add URL to end of title and track info
				if (item.hasUri())
				{
					// The URI is appended after a space.
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				listeningToText = title;
			}
			else
			{
				// If no title, use URI, if set
				if (item.uri != null && item.uri.length() > 0)
				{
					// With no title, the URI alone is used, if there is one.
					listeningToText = item.uri;
				}
			}
		}
		// Even an empty or null item goes through getString, with an empty argument.
		listeningToText = getString(R.string.listening_to, listeningToText);
		return listeningToText;
	}

	/**
	 * Completes a fetch: the task fields are cleared right away, and the dialog change is posted
	 * to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingAudioItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the loading dialog
					removeDialog(DIALOG_TRACK_LOADING_ID);
					// The loading dialog is removed before the info fields are set and the info
					// dialog is shown, and the scroll is reset to the top for the new track.
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Show the dialog
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fill in the track info fields from the item and its stream info.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		String shoutcast;
		// Compared by reference with ShoutcastInfo.empty(), so only that exact object counts as no
		// stream info.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			final String nl = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the station title, a blank line, then
			// the song. For example, "Station" and "Song" give "Station", two line separators,
			// then "Song".
			trackTitle = shoutcastInfo.getSongTitle().length() > 0
				? item.title + nl + nl + shoutcastInfo.getSongTitle() : item.title;
			// Builds the stream statistics: online or offline status, current and unique
			// listeners, peak, maximum and bitrate, each on its own line.
			shoutcast = getString(shoutcastInfo.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ nl + getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners),
					Integer.valueOf(shoutcastInfo.uniqueListeners))
				+ nl + getString(R.string.metadata_peak_listeners,
					Integer.valueOf(shoutcastInfo.peakListeners))
				+ nl + getString(R.string.metadata_max_listeners,
					Integer.valueOf(shoutcastInfo.maxListeners))
				+ nl + getString(R.string.metadata_bitrate,
					Integer.valueOf(shoutcastInfo.bitrate));
		}
		else
		{
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Artist, album and year are set to empty, so onPrepareDialog hides those sections for
		// radio items.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Check to see if we've seen this html before
	 * @param html
	 * @return boolean
	 */
	private boolean isNewHtml(@Nullable final String html)
	{
		// Returns false for null and for a URI equal to lastBadHtml.
		return html != null && !html.equals(lastBadHtml); 
	}

	/**
	 * Returns whether the cached file at the given path exists.
	 */
	private boolean cachedFileExists(String path)
	{
		// True only with a bound cache service, a non-empty path and an existing file at the
		// cached path.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Hand the given playlist to the service, keeping the service's current track.
	 */
	private void switchServicePlaylist(Playlist newList)
	{
		// Hands a newly loaded list to the service while keeping the service's current track. If
		// the service holds an unrelated list, it is left untouched.
		if (audioService != null && newList != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Callers assign the new list to playlist before calling, so this compares the
				// service's list with newList itself; an equal list skips the index work.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newList))
					{
						return;
					}
					// The service list's own index is kept if its item matches the service's
					// current item. Otherwise the current item is looked up in the new list, by
					// item first and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newList.indexOf(current);
							if (index == -1)
							{
								index = newList.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// cursor unchanged.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// Copies the playback state so the new list shows the service's state. A service
				// with no list gets newList directly, without this step.
				newList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stop blinking the time display and show it.
	 */
	private void stopBlinking()
	{
		// Also makes the time visible, so it does not stay hidden part-way through a blink.
		// Nothing happens while the time view is missing.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the time display.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Reset the seek bar and time display.
	 */
	private void resetProgress()
	{
		// Sets the seek bar to 0 and the time to 0:00; used when playback stops.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs Settings.System.canWrite. Earlier versions
		// count as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony.
		return telephony == null || telephony.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void showRefreshIndicator()
	{
		// Expands the refresh action view if the menu item exists; otherwise it records the
		// request so onCreateOptionsMenu can start it.
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Check for the storage permission and set the sound.
	 */
	private void setSoundFromPermission(int requestCode, int trackIndex)
	{
		// The request is stored first, so that after an asynchronous permission prompt
		// onRequestPermissionsResult can finish it with the same code and track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// If a rationale is due, a confirm dialog comes first. OK requests the permission with
			// pendingRequestCode, and negative or cancel drop the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								ActivityCompat.requestPermissions(Radio246059.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode);
								return;
							}
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			// The result arrives in onRequestPermissionsResult under this same request code.
			ActivityCompat.requestPermissions(this,
				new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// With permission held, the sound is set right away and the pending fields are cleared.
		switch (requestCode)
		{
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ask the user to allow writing system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// OK opens the system write-settings screen for this package, and its return is handled in
		// onActivityResult. Negative or cancel drop the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						return;
					}
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons, so it must tell them apart with which ==
		// BUTTON_POSITIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Set a track as ringtone, notification or alarm sound.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, a playlist, a valid index and item, not a live
		// stream, and telephony for the ringtone type. Each failure shows its own toast; otherwise
		// SetRingtoneService gets the item, the folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; callers in this activity pass no
			// others.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * 
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/*
		 * (non-Javadoc)
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored while the service plays another list, so another list's state
			// never changes these controls.
			final String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent
					.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is null or unknown.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Playing shows pause and steady time, Paused shows play and blinks the time,
				// Stopped resets progress and clears the title, and Preparing shows the
				// now-playing text with the time at 0:00.
				case Playing:
				{
					updatePlaybackUi();
					updateControls(true);
					stopBlinking();
					break;
				}
				case Paused:
				{
					updateControls(false);
					startBlinking();
					break;
				}
				case Stopped:
				{
					resetProgress();
					updateControls(false);
					stopBlinking();
					// The title is cleared unless it already shows no_track.
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				}
				case Preparing:
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				default:
				{
					break;
				}
				}
				// The list is redrawn after each state change so the rows reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView
					.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					// A missing position extra is read as 0.
					final int pos = intent.getIntExtra(
						"com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					final int pos = intent.getIntExtra(
						"com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. A non-empty title while stopped becomes "" unless
				// the shown text is no_track, so a stopped player does not display a stale title.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a null message is ignored.
				final String msg = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}

	}

	/**
	 * 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		/*
		 * (non-Javadoc)
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * 
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * 
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Decided before playlist is replaced: the service either has no list or has the
				// one this activity was showing, and in that case it is pointed at the loaded list
				// below.
				final boolean matched = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				// Loaded lists get repeat OFF and the stored or current shuffle mode.
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist loaded = Radio246059_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// See if we need to switch playlists in the service
					switchServicePlaylist(playlist);
					// refreshList may start a pending auto-play once the adapter has the new list.
					refreshList();
					// The loaded list is written back through the manager right away.
					savePlaylist();
					// Redo the service playlist reference, if necessary
					if (matched)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// If the service is paused on this list, the time display starts blinking.
					updatePlaybackUi();
					// If playback is paused, blink the time display
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Try to expand it
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same as the loaded case, without the extra save, since the EXPAND intent asks
				// the manager to save after expanding.
				final boolean matched = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist expanded = Radio246059_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// See if we need to switch playlists in the service
					switchServicePlaylist(playlist);
					refreshList();
					// Redo the service playlist reference, if necessary
					if (matched)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no expanded playlist is available.
				hideRefreshIndicator();
			}
			else if ("com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				final String status = intent
					.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
					// spinner.
					final PlaylistStatus statusItem = PlaylistStatus.valueOf(status);
					switch (statusItem)
					{
					case ERROR_EXPANDING:
					{
						hideRefreshIndicator();
						break;
					}
					default:
					{
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * Start expanding the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// Asks the manager to build the playlist from the four resource arrays. PLAYLIST_EXPANDED
		// handling then reads the result back through getCurrentPlaylist.
		final Intent intent = new Intent(
			"com.mivorio.dev516441.app867202.Radio246059.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio246059_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The manager is seeded through the static setCurrentPlaylist with a list that has folder,
		// id and modes but no resource tracks, so this must happen before startService.
		Radio246059_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
			"com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio246059_track_files);
		intent.putExtra(
			"com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio246059_track_titles);
		intent.putExtra(
			"com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio246059_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio246059_track_types);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		showRefreshIndicator();
	}

	/**
	 * Utility method for retrieving the analytics event string
	 * 
	 * @return String
	 */
	private static String getAnalyticsEvent()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Show the playlist in the list and start any pending auto play track.
	 */
	private void refreshList()
	{
		// The adapter is created once with this activity as its click and menu listener; later
		// calls only swap the playlist.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio246059));
		}
		else
		{
			// Just switch to the given playlist
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position saved by saveListState is restored after the adapter changes.
		restoreListPosition();
		// Start playing the auto play track, if any
		if (playlist != null && audioService != null)
		{
			// Mirrors onServiceConnected: whichever runs first with both a playlist and a service
			// plays the requested track and clears the flags.
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Update the track title, time display and controls.
	 */
	private void updatePlaybackUi()
	{
		// Update track info
		if (audioService != null && isPlayingPlaylist())
		{
			// Runs only while the service plays this list. With no track, only the time resets to
			// 0:00.
			if (audioService.hasTrack())
			{
				// The title is read from the service only while trackTitleView is null, which
				// playTrack and onStop arrange by clearing it.
				if (trackTitleView == null)
				{
					// Get the title
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				// Set time
				int seekPos = audioService.getPosition();
				String time = "0:00";
				if (seekPos != -1)
				{
					time = TimeFormatter.format(seekPos);
				}
				setTimeText(time);
				final boolean playing = audioService.isPlaying();
				// Starts the once-a-second progress loop one second from now, while playing.
				if (playing && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				String time = "0:00";
				setTimeText(time);
			}
			final boolean playing = audioService.isPlaying();
			updateControls(playing);
		}
	}

	/**
	 * Toggle play/pause buttons
	 * 
	 * @param playing
	 */
	private void updateControls(boolean playing)
	{
		// A list other than the service's counts as not playing, so play stays visible.
		playing = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Play and pause are mutually exclusive: one is GONE while the other is VISIBLE.
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Display the track title or a status message.
	 * 
	 * @param title
	 */
	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so the text survives through the
		// bundle.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Set the time in the time display TextView
	 * 
	 * @param text
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Play a track from the playlist.
	 * 
	 * @param trackIndex
	 */
	private void playTrack(final int trackIndex)
	{
		// The playlist cursor moves first. The track is then read from the adapter at that index,
		// so recyclerView must exist; without an adapter or service only the cursor moves.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			track = (AudioItem) adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null)
		{
			// The service receives this list before the play intent, so TRACK_INDEX refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent startIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Cleared so updatePlaybackUi reads the new title from the service.
			trackTitleView = null;
			// If not bound, the play intent is also used to bind, and onServiceConnected then
			// refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * 
	 */
	private void restoreListPosition()
	{
		// Reads listIndex from the activity's private preferences, with 0 when nothing was saved.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save list position and player state
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and position 0 is saved instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The player state and current index are stored along with the list
						// position.
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * 
	 * @return
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Shows a toast with the given message
	 * 
	 * @param message
	 */
	private void showToast(String message)
	{
		// A single Toast is reused, so a new message replaces the shown text instead of queuing
		// another toast.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Brings the cache item states in line with the playlist and player.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Reconciles the cache service's per-track state with the playlist and the player.
		 * doInBackground reads the activity's fields from a worker thread and returns whether
		 * anything changed.
		 */
		Radio246059 activity;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected final void onCancelled()
		{
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// updated is set whenever a state or availability change is made, and onPostExecute
			// redraws the list only then.
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean cacheModeEnabled = CachePreferences.isCacheEnabled();
				final boolean downloadModeEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() stands in as the
					// current track.
					final boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentTrack = playlistMatches ? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentTrack = item.matches(currentTrack);
							// See if we have the cache item
							if (activity.audioCacheService.isItemReady(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Check for cached files that have been deleted
								if (cacheItem.available)
								{
									// An available item whose file is gone, or with caching
									// disabled, is marked unavailable. For example, a deleted file
									// gives setItemAvailable(false) and a redraw afterwards.
									if (!(cacheModeEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemAvailable(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded but unavailable item becomes available if its
									// file exists with caching on; otherwise it drops back to
									// NONE.
									if (cacheModeEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// The state is read from the cacheItem fetched above.
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadModeEnabled && state == CacheItem.CacheState.QUEUED)
								{
									// Make sure it's downloadable
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// With auto-download on, queued items are enqueued again
										// if they are downloadable and not live streams.
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistMatches || !isCurrentTrack))
								{
									// A PLAYING or STREAMING state left on a track that is not the
									// current one becomes STOPPED.
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// See if this is the currently playing or paused item
							if (playlistMatches && isCurrentTrack)
							{
								// The current track takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// Neither playing nor paused, so the current track keeps
										// its state.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, newState);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service, only file availability is reconciled.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							// See if we have the cache item
							if (activity.audioCacheService.isItemReady(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available)
								{
									if (cacheModeEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										// These continue statements skip tracks that need no
										// change, so updated stays false for them.
										continue;
									}
									activity.audioCacheService.setItemAvailable(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheModeEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService audioCache = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only for a run that was not cancelled and that changed
			// something.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				// Refresh the view from the adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
