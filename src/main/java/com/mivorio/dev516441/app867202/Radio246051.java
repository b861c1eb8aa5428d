/*
 * Shows a fixed radio playlist in a list with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives a bound audio playback service and a bound audio cache service
 * through start-service intents. On creation the playlist is either requested from a playlist
 * manager service, whose answers arrive as local broadcasts to PlaylistManagerReceiver, or built
 * directly from resource arrays. Playback state comes back as local broadcasts to
 * AudioServiceReceiver, which updates the buttons, the title, the time text and the seek bar.
 * onStart binds both services and registers the receivers, and onStop unbinds and unregisters
 * them, so service calls and broadcasts reach this screen only between those two calls. Row
 * context menus set ringtone, notification or alarm sounds after a settings and storage permission
 * sequence, share text, fetch track info through dialogs and manage cached downloads.
 */
package com.mivorio.dev516441.app867202;

import android.Manifest;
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
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener for PlaylistAdapter, so control and row input all comes back to this one instance.
 */
public class Radio246051 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Created on the thread that constructs the activity, so runnables posted from track info
	 * callbacks run back on that thread, where dialogs and toasts are changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set in onCreate from the layout; playTrack and the receivers read its adapter, whose row
	 * positions are the playlist indices.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Scrolled to the saved top row by restoreListIndex and read by saveListIndex.
	 */
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated in onCreateDialog for the track info dialog and filled from the trackInfo fields in
	 * onPrepareDialog; onSaveInstanceState reads its scroll view to keep the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog's scroll view; saved with the other trackInfo fields so
	 * a recreated dialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the dialog shows and survive recreation through
	 * onSaveInstanceState and onCreate; showTrackInfo sets artist, album and year to empty
	 * strings, so those sections stay hidden unless restored values say otherwise.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up and saved as
	 * GettingTrackInfo, then cleared by showTrackInfo, a failed asset open, a cancelled progress
	 * dialog or onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a stream URI by differsFromLast before a stream info fetch starts; saved and
	 * restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe tracks that the playlist manager expands; decides
	 * between loading and building the playlist in onCreate, saving in onStop and refreshing ads
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set in onCreate for expandable playlists and
	 * carried across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh item once it has found it.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; uses check it for
	 * null because the service may not be connected yet.
	 */
	private AudioService audioService;
	/**
	 * This screen's playlist; onServiceConnected swaps in the service's copy when both are the
	 * same list, and PlaylistManagerReceiver replaces it after a load or expansion.
	 */
	private Playlist playlist;

	private PendingTaskHolder taskHolder;

	/**
	 * Set when the cache service connects; the remove-from-cache and add-to-cache actions fall
	 * back to start-service intents while it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; the Stopped and
	 * now-playing handlers compare it with the no-track string, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Views looked up lazily by the methods that use them; onStop clears trackTitleView and
	 * seekBar, and playTrack clears trackTitleView, so the next lookup finds the current view.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	// Result codes for ActivityResult and PermissionResult requests
	private static final int REQUEST_CODE_AUDIO_SETRINGTONE = 1;
	/**
	 * The three sound codes double as runtime permission request codes and as pendingRequestType
	 * values, which onRequestPermissionsResult maps back to RingtoneManager types.
	 */
	private static final int REQUEST_CODE_NOTIFICATION_SETRINGTONE = 2;
	private static final int REQUEST_CODE_ALARM_SETRINGTONE = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen, which
	 * onActivityResult recognises by it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * The progress dialog is shown first and its onPrepareDialog starts the fetch; showTrackInfo
	 * then removes it and shows the track info dialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu items carry one of these as group id and the row position as item id;
	 * onContextItemSelected switches on the group and reads the position back from the item id.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_SET_SYS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_ID_ADD_TO_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_ID_ENQUEUE = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_CLEAR = 18;
	private static final int CONTEXT_MENU_GROUP_ID_REMOVE_FROM_CACHE = 19;

	/**
	 * The sound type and row waiting on a rationale dialog, the system permission prompt or the
	 * write-settings screen; -1 means nothing is pending, and denials and cancels reset both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;

	/**
	 * One checker shared by all instances of this class and used by isParentReachable.
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker =
		new MivorioActivity.ReachabilityChecker();
	/**
	 * Resolved once in onCreate and used for the app name in the share text fallbacks.
	 */
	int appId = -1;

	/**
	 * Flipped by the blink timer on each tick so the time text alternates between shown and
	 * hidden.
	 */
	private boolean titleVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	private int toolbarColor;
	/**
	 * Tint used until applyToolbarColor computes one from the theme or the toolbar swatch.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	private boolean retainingInstance;
	/**
	 * playerServiceBinding stays true from bindService until onStop, so onStart does not bind
	 * again while the connection is still on its way; onStop unbinds when either flag is set.
	 */
	private boolean playerServiceBound = false;
	private boolean playerServiceBinding = false;
	/**
	 * Set true in onStart right after bindService and before the connection arrives, so onStop
	 * unbinds even if onServiceConnected never ran.
	 */
	private boolean cacheServiceBound;
	/**
	 * True only for a fresh launch that did not come from a notification; asks for track 0 to play
	 * once both the playlist and the service are ready, then is cleared.
	 */
	private boolean autoPlayPending;

	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	/**
	 * Keeps the share item in the options menu as an always-shown action; false removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;

	private static boolean enabled = true;

	/**
	 * Runs on each binding of the playback service: refreshes the controls, restarts the pause
	 * blink, reconciles the two playlists and fires any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Assumes the playback service returns a ServiceBinder; the reference it holds may be
			// null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			playerServiceBound = true;
			refreshPlaybackUi();
			// Paused playback of this list gets its blinking time text back, since onStop stops
			// the blink timer.
			if (audioService != null && isPlaylistActive()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this screen's list; a
				// non-empty one is kept and, when it is the same list, adopted here so the adapter
				// shows the service's copy.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// We want to favor the service playlist because it might have been already expanded.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto play must not take over the service: it needs the service stopped, or
				// paused on some other list. For example a service paused on this same list gives
				// false, so coming back to the screen leaves it paused.
				boolean mayAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A track index from the launching intent wins over the first-track request; both
				// are cleared after one attempt so a later reconnection does not replay them.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			playerServiceBound = false;
		}
	};

	private int autoPlayTrack = -1;

	/**
	 * On connection the cache service is pointed at its cache files and asked to load this
	 * screen's records, then a CacheSyncTask reconciles those records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio246051_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through player, so it must be set before execute.
			cacheSyncTask.player = Radio246051.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			taskHolder = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and hidden; the Paused state starts the timer,
	 * and Playing, Preparing and Stopped stop it and force the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position and reposts itself after 1000
	 * ms only while the service reports playing, so the chain ends by itself after pause or stop.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated and the repost goes through
					// currentTimeView instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title, then artist, album and year in parentheses joined by
	 * commas, then the URI, and formats it into the listening_to string. For example title Song,
	 * artist A, no album, year 1999 and URI u give "Song (A, 1999) u". Without a title only the
	 * URI is used; with neither, or a null item, the format receives an empty string.
	 */
	private String getListeningText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && artist.length() > 0);
				boolean hasAlbum = ((album != null) && album.length() > 0);
				boolean hasYear = ((year != null) && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Starts setting a ringtone, notification or alarm sound once external storage may be written.
	 *
	 * @param type the request code of the sound type
	 * @param itemId the id of the item in the playlist
	 */
	private void setSoundWithPermission(final int type, final int itemId) {
		// Recorded first so the rationale dialog and onRequestPermissionsResult know which sound
		// and row to act on after this method returns.
		pendingRequestType = type;
		pendingItemId = itemId;
		boolean granted = true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			granted = false;
		}
		if (!granted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Both dialog buttons share this listener, so the negative button lands in the
				// default branch; the positive branch reuses pendingRequestType as the permission
				// request code.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission to write to external storage
								ActivityCompat.requestPermissions(Radio246051.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestType);
								break;
							default:
								// Note they don't want to allow this permission
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
				// Returns without clearing the pending fields, because the answer comes later
				// through the dialog listeners or onRequestPermissionsResult.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		} else {
			// Permission has already been granted for writing to the external storage
			switch (type) {
				case REQUEST_CODE_AUDIO_SETRINGTONE:
					startSetSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION_SETRINGTONE:
					startSetSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM_SETRINGTONE:
					startSetSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
		}
		// Reached only when permission was already granted and the sound was started right here.
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Takes a fetch result and does its UI work through the handler: removes the progress dialog,
	 * fills the trackInfo fields and opens the track info dialog. infoTask and trackInfoItem are
	 * cleared first, so onSaveInstanceState no longer records a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					// Stream data is used unless the info is null or is the object returned by
					// ShoutcastInfo.empty(), compared by reference; otherwise the stream section
					// stays empty and hidden. With data, the stream's song title goes two line
					// breaks under the item title, and status, listeners, peak, maximum and
					// bitrate each take one line.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String crLf = System.getProperty("line.separator");
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
							item.title + crLf + crLf + shoutcastInfo.getSongTitle() : item.title;
						int resId = shoutcastInfo.online != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline;
						trackInfoShoutcast = getString(resId);
						trackInfoShoutcast += crLf;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						trackInfoShoutcast += crLf;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners);
						trackInfoShoutcast += crLf;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners);
						trackInfoShoutcast += crLf;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					differsFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, which may be a different
	 * object, then stores it under PLAYLIST_MODE, where getShuffleMode looks first; commit writes
	 * before the toast appears.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets repeat on the service and the local list and stores it under REPEAT_MODE; a loaded or
	 * expanded playlist is still given repeat OFF by PlaylistManagerReceiver.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OK and Cancel both go to okListener, which tells them apart by the button id; a cancel such
	 * as back goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
							   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when play is requested and the service holds
	 * this screen's list. For example a service playing another screen's list still shows play
	 * here.
	 */
	private void updateControls(boolean play) {
		boolean active = play && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; a null value gives false, so a null
	 * stream URI never starts a stream fetch.
	 */
	private boolean differsFromLast(final String newMsg) {
		boolean differs = false;
		if ((newMsg != null) && !newMsg.equals(this.lastBadHtml)) {
			differs = true;
		}
		return differs;
	}

	/**
	 * Asks the user to allow writing system settings before setting a sound.
	 *
	 * @param type the request code of the sound type
	 * @param itemId the id of the item in the playlist
	 */
	private void requestWriteSettings(final int type, final int itemId) {
		// Recorded so onActivityResult can go on with setSoundWithPermission after the user
		// returns from the settings screen.
		pendingRequestType = type;
		pendingItemId = itemId;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app so the system screen opens its own
						// write-settings switch.
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						// Note they don't want to allow this permission
						pendingRequestType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * One Toast is created and then reused, with setText changing its message for each new call.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the theme's primary toolbar colour; any other value is used as given. If the
	 * theme attribute is missing with -1, iconColor keeps its previous value. iconColor tints
	 * play, pause and stop and colours the title and time text; accentColor takes the theme's
	 * secondary colour with iconColor as fallback.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		accentColor = iconColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), iconColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Start creating RingtoneManager and system settings audio files.
	 *
	 * @param itemId the id of the item in the playlist
	 * @param type the RingtoneManager sound type
	 */
	private void startSetSound(int itemId, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone radio; the first failure shows a long toast and stops.
		// getTypeLabel throws for anything but the three RingtoneManager types, so type must be
		// one of them. Otherwise SetRingtoneService gets the item, the playlist folder and the
		// type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				(getTypeLabel(type))), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemId)) {
				item = playlist.getItem(itemId);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						(getTypeLabel(type))), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up only once; a missing view leaves the text unset.
	 */
	private void setTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the local list to the track, then hands the list to the service and starts its play
	 * action with TRACK_INDEX. The item is read from the adapter, so nothing plays before
	 * refreshList has created one or when the index has no item.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem playItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio246051.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so refreshPlaybackUi, which sets the title only when this is null, writes
			// the new track's title.
			trackTitleView = null;
			// When not yet bound, the bind's onServiceConnected refreshes the UI; otherwise it is
			// refreshed right away.
			if (!playerServiceBound) {
				playerServiceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even if the view cannot be found, so the Stopped and now-playing checks
	 * and onSaveInstanceState still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(final int mode) {
		int labelRes = 0;
		switch (mode) {
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
		}
		return getString(labelRes);
	}

	/**
	 * Yields radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Start Playlist expansion.
	 */
	private void expandPlaylist() {
		// The manager gets an empty playlist through the static setCurrentPlaylist plus the four
		// resource array ids, the file name and the save flag; PlaylistManagerReceiver picks the
		// result up with getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
		Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio246051_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio246051/radio_playlist_2";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// Repeat starts OFF and shuffle comes from getShuffleMode, matching onCreate and the
		// receiver.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio246051_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246051_track_files);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246051_track_titles);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246051_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246051_track_types);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246051_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh progress, which hideRefreshAction ends on PLAYLIST_EXPANDED or
		// ERROR_EXPANDING.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new list, restores the scroll
	 * row, then tries pending auto play under the same rule as onServiceConnected. When the
	 * playlist or service is missing the flags are kept for the connection callback, and
	 * autoPlayPending is cleared only after an attempt.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio246051));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean selected = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !selected)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean selected = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !selected)) {
					playTrack(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sources in order: saved PLAYLIST_MODE, then this list, then the service, then SEQUENTIAL. A
	 * saved name that matches no ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Restore position in list so that the top of the list is visible
	 */
	private void restoreListIndex() {
		// Uses the activity's own preferences file, separate from getPlaylistPreferences; with no
		// saved index the list scrolls to row 0.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Save position of top position of list
	 */
	private void saveListIndex() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0; the playlist's player state and current track are stored alongside.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return true if the audio service is playing the current playlist
	 */
	private boolean isPlaylistActive() {
		// Either reference being null gives false; isSameAs decides whether the service holds this
		// list.
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * @return true if able to set system settings (sounds, brightness, etc.)
	 */
	private boolean canWriteSettings() {
		// Below Android M there is no runtime write-settings permission, so this returns true
		// there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * @return true if capable of sending and receiving phone calls
	 */
	private boolean hasPhoneRadio() {
		// A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE hides and
		// blocks the ringtone choice.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * @return true if external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise records the request in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean should = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			should = false;
		}
		startProgressWhenReady = should;
	}

	/**
	 * Also clears the recorded request so a later menu creation does not start the progress again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reconciles the cache service's records with files on disk and with playback off the main
	 * thread, and reports whether any record changed so onPostExecute can redraw the rows. The
	 * loops check isCancelled before each item, so the cancel in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio246051 player;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// With the playback service present, playback state is synced as well; without it only
			// availability is checked.
			boolean changed = false;
			if (player.playlist != null && player.audioCacheService != null) {
				boolean enabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (player.audioService != null) {
					boolean isSame = player.playlist.isSameAs(player.audioService.getPlaylist());
					AudioItem currentItem = isSame ? player.audioService.getCurrentItem() :
						AudioItem.empty();
					for (int i = 0, tot = player.playlist.size(); i < tot; i++) {
						if (isCancelled()) break;
						AudioItem item = player.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							// Only items the cache service already knows are checked. A record
							// marked available loses that flag when caching is disabled or its
							// file name is empty or its file is absent; a DOWNLOADED record not
							// marked available becomes available when its file exists and falls
							// back to NONE otherwise.
							if (player.audioCacheService.isItemReady(uri)) {
								CacheItem cacheItem = player.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (!(enabled && player.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(player.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
										player.audioCacheService.setItemAvailable(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (enabled && player.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(player.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
											player.audioCacheService.setItemAvailable(uri, true);
										} else {
											player.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are handed to the download queue when auto download
								// is on and the item is downloadable and not a live stream. A
								// record left PLAYING or STREAMING for anything but the service's
								// current item of this list is set to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										player.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isSame || !isCurrent) {
										player.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// its record as it is through continue.
							if (isSame && isCurrent) {
								CacheItem.CacheState state;
								if (player.audioService.isPlaying()) {
									if (player.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (player.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								player.audioCacheService.setItemState(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// Here changed is set only after an update call; items whose records already
					// match their files leave through continue.
					for (int i = 0, tot = player.playlist.size(); i < tot; i++) {
						if (isCancelled()) break;
						AudioItem item = player.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (player.audioCacheService.isItemReady(uri)) {
								CacheItem cacheItem = player.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (enabled && player.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(player.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										continue;
									}
									player.audioCacheService.setItemAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									if (enabled && player.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(player.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										player.audioCacheService.setItemAvailable(uri, true);
									} else {
										player.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task or a missing
			// recycler view skips the redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && player.recyclerView != null) {
				RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Acts only when the service holds this list: sets the title once per view lookup, shows the
	 * position with 0:00 for -1 or no track, starts the progress ticks while playing, and sets the
	 * buttons.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Passes the list to the manager through the static setCurrentPlaylist, then asks it to save
	 * under the same file name that LOAD reads in onCreate.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.action.SAVE", null, this,
			Radio246051_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246051_playlist.json");
		Radio246051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the stored shuffle mode, carry over the service's position and
	 * refresh the list; LOADED also saves the list and refreshes the playback UI. NOT_LOADED
	 * starts an expansion, so a load that finds no usable file leads to a rebuild from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old list before it is replaced; a service without a list
				// counts as a match.
				boolean matchesPlaying = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio246051_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToPlayer(playlist);
					refreshList();
					savePlaylist();
					if (matchesPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesPlaying = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio246051_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToPlayer(playlist);
					refreshList();
					if (matchesPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name outside PlaylistStatus; only
					// ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

		// Carries the service's current track position over to a matching new playlist.
		private void applyPlaylistToPlayer(final Playlist p) {
			if (audioService != null && p != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null) {
					Playlist.prepare();
					// When the service's list is not equal to this list but is the same list, the
					// index comes from the service list if its item there matches the service's
					// current item, otherwise from finding that item in p by item and then by URI.
					// For example index -1 in the service list with its current item at 2 in p
					// gives p index 2; not found leaves p's index unchanged. A different list
					// returns early, leaving the service untouched.
					if (!current.isEqualTo(playlist)) {
						if (!current.isSameAs(p)) {
							return;
						}
						int index = current.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								index = p.indexOf(item);
								if (index == -1) {
									index = p.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						if (p.isValidIndex(index)) {
							p.setCurrentIndex(index);
						}
					}
					// The playback state is copied whenever the service has a list, even when the
					// lists are equal.
					p.playerState = audioService.getPlaybackState();
				}
				// A service with no list also receives p here.
				audioService.setPlaylist(p);
				audioService.playerType = 3;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to the controls, the title and the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this screen's list, so another
			// screen's playback does not change these controls.
			if (!isPlaylistActive()) return;
			if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused leaves the time text blinking until the next Playing, Preparing or
					// Stopped state.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Preparing shows the new title and resets the bar and time before any
					// position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped resets bar and time, shows play and stops the blink; the title is
					// then cleared unless statusText is null or already the no-track string.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Don't override error messages
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
			} else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string; while stopped, other text is
				// blanked unless statusText is null or already the no-track string.
				if (stringExtra == null || stringExtra.length() == 0) {
					stringExtra = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// Don't override error messages
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							stringExtra = "";
						}
					}
				}
				setTrackTitle(stringExtra);
			} else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
				// Error text goes into the title, and so into statusText.
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing at that index.
	 */
	@Override public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as item id, and entries are added only for a valid
	 * index. Track info needs an item, the ringtone needs a phone radio, and cache entries need a
	 * downloadable item and a connected cache service: remove when a file is cached, cancel while
	 * queued or downloading, otherwise download and add to cache.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (canSetRingtone && hasPhoneRadio())
					menu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				if (canSetNotification)
					menu.add(CONTEXT_MENU_GROUP_ID_SET_SYS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				if (canSetAlarm)
					menu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				if (canShare)
					menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
				if (item != null && item.isDownloadable() && audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
					if (audioCacheService.hasCachedFile(item.uri)) {
						menu.add(CONTEXT_MENU_GROUP_ID_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
					} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						menu.add(CONTEXT_MENU_GROUP_ID_ADD_TO_CACHE, position, 0, R.string.audio_context_menu_add_to_cache);
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names from a string array resource, returned to the base activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio246051_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Delegates to the shared checker with the site name material.
	 */
	@Override
	protected boolean isParentReachable() {
		final String SITE = "material";
		return reachabilityChecker.isReachable(this, SITE);
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed and a sound is pending,
	 * continues with the storage permission step; otherwise drops the pending request.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemId != -1) {
						setSoundWithPermission(pendingRequestType, pendingItemId);
					}
				} else {
					/* Write settings permission was not granted */
					pendingRequestType = -1;
					pendingItemId = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onClick(final View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands the list to the service and plays the list's current index, or 0 when
				// there is no list.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
						startService(intent);
						String eventName = getEventName();
						String screenName = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				// Previous and next go to the service when it holds this list; otherwise they only
				// move this list's current index and redraw rows, and with no list a toast is
				// shown.
				case R.id.prev:
					if (isPlaylistActive()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistActive()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode; any mode other
				// than SEQUENTIAL becomes SEQUENTIAL.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						mode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
					} else {
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
				// starts at OFF, so the first tap asks for ONE_TRACK.
				case R.id.indicator_repeat:
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position from onCreateContextMenu; -1 or an unknown group goes to the
	 * base class, and each handled group returns true.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				// Sound groups first need write-settings access on Android M and later, then the
				// storage permission in setSoundWithPermission; requestWriteSettings resumes that
				// chain from onActivityResult.
				case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_AUDIO_SETRINGTONE, pos);
						} else {
							requestWriteSettings(REQUEST_CODE_AUDIO_SETRINGTONE, pos);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SET_SYS_NOTIFICATION_SOUND:
					if (canSetNotification) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SETRINGTONE, pos);
						} else {
							requestWriteSettings(REQUEST_CODE_NOTIFICATION_SETRINGTONE, pos);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_CODE_ALARM_SETRINGTONE, pos);
						} else {
							requestWriteSettings(REQUEST_CODE_ALARM_SETRINGTONE, pos);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SHARE:
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								String markup = getListeningText(audioItem);
								// An empty share text falls back to a listening-to message with
								// the app name.
								if (markup.length() == 0) {
									markup = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, markup);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							// Stored before the progress dialog opens because onPrepareDialog
							// reads trackInfoItem to pick and start the fetch.
							trackInfoItem = audioItem;
							showDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_ENQUEUE:
				case CONTEXT_MENU_GROUP_ID_PLAY:
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, stop and clear act only when the service holds this list and the row is
				// playable.
				case CONTEXT_MENU_GROUP_ID_PAUSE:
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSameAs(audioService.getPlaylist());
						if (sameList && playlist.isPlayable(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_STOP:
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSameAs(audioService.getPlaylist());
						if (sameList && playlist.isPlayable(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Clear resets the player and the cached progress for a playable row of this list;
				// for another list it only resets the progress, and rows are redrawn when
				// something changed.
				case CONTEXT_MENU_GROUP_ID_CLEAR:
					if (audioService != null && playlist != null) {
						boolean sameList = playlist.isSameAs(audioService.getPlaylist());
						boolean changed = false;
						if (sameList && playlist.isPlayable(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Without a connected cache service the request goes to AudioCacheService as a
				// DELETE start intent.
				case CONTEXT_MENU_GROUP_ID_REMOVE_FROM_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.removeCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Queues a download without auto play; live streams and items that are not
				// downloadable are skipped.
				case CONTEXT_MENU_GROUP_ID_ADD_TO_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Builds a PLAY intent for AudioService naming this row, the playlist id, the
				// manager's action prefix and a PendingIntent that loads the playlist file, then
				// wraps it for the download. Android treats PendingIntents with equal Intents and
				// request codes as one, and with flags 0 an existing one keeps its old extras;
				// both codes here come from RequestCodes.next().
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist cacheList = playlist;
							final String title = audioItem.title;

							// Start audio player service in PLAY mode with the selected track
							Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null,
								Radio246051.this, AudioService.class);
							intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", pos);
							intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

							if (cacheList != null) {
								intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", cacheList.id);
							}

							intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
								Radio246051_PlaylistManager.getActionPrefix());

							// Pass notification title, if present
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
							}

							Intent loadIntent = Radio246051_PlaylistManager.createLoadIntent(Radio246051.this,
								"Radio246051_playlist.json");
							intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Radio246051.this, RequestCodes.next(),
									loadIntent, 0));

							// Attached to the download so that it will auto-play when completed.
							PendingIntent autoPlay = PendingIntent.getService(Radio246051.this,
								requestCode, intent, 0);
							if (autoPlay != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlay);
								} else {
									Intent dlIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
									dlIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoPlay);
									startService(dlIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Radio246051.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, saved
	 * state is restored before playlist loading reads the track info flags, and the auto play
	 * flags are set before refreshList may run.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio246051_activity_title);

		// Controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		// These four views are not null-checked, so the inflated controls must contain them.
		for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) appId = AppInfo.getAppId(this);

		boolean showTrackInfo = false, gettingTrackInfo = false;
		// Restores the fields onSaveInstanceState wrote; a saved GettingTrackInfo item means a
		// fetch was in progress.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Launch extras are used only on a fresh start, so recreation does not replay an auto
			// play.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Check for initial launch for auto-start
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is not already loading, an expandable playlist is requested with LOAD and
		// a fixed one is built directly from the resource arrays and shown. MAX_AGE_MILLISECS is 0
		// instead of one day when a track info dialog or fetch is being restored.
		if (!Radio246051_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasResourceTracks(this,
				R.array.Radio246051_track_types, R.array.Radio246051_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showTrackInfo || gettingTrackInfo ? 0 : 86400000; // one day
				Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.action.LOAD", null,
					this, Radio246051_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246051_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio246051/radio_playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio246051_track_files,
					R.array.Radio246051_track_titles,
					R.array.Radio246051_track_descriptions,
					R.array.Radio246051_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// While a load is running, expandability is recomputed only on a fresh start, and the
			// refresh progress is shown again if an expansion is running.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(this,
					R.array.Radio246051_track_types, R.array.Radio246051_track_files);
			if (Radio246051_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the icon colour from the theme until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * The track info dialog's content is filled later in onPrepareDialog, and both of its exits
	 * clear showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}})
					.create();
				break;
			case DIALOG_ID_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog so the
				// next request builds a fresh one; with no task running nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dlg) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * refreshItem is found only when the refresh action is needed; a recorded
	 * startProgressWhenReady then expands it now that it exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the item and the service reference.
	 */
	@Override public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share builds text from the service's now-playing text plus its current URI when the service
	 * has a track, otherwise from this list's current item, and falls back to the app name.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String markup = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
						markup = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasUri()) {
						if (markup.length() > 0) markup += " ";
						markup += playingItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						markup = getListeningText(playlist.getCurrentItem());
					}
				}
				if (markup.length() == 0) {
					markup = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, markup);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Radio246051.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The scroll row is saved before expansion so refreshList can restore it when the new
			// list arrives.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				handled = true;
				break;
			// handled stays false for the shuffle items, so they are also passed to the base
			// class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();
		// Saving here keeps the top row for restoreListIndex on the next refreshList.
		saveListIndex();
		retainingInstance = false;
	}

	/**
	 * The info dialog is filled from the trackInfo fields; the progress dialog picks and starts
	 * the fetch for trackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, with its heading and separator, is hidden when its text is null or empty,
		// and the title falls back to the no-title string.
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						textView.setText(getString(R.string.track_has_no_title));
					else
						textView.setText(trackInfoTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descHeading != null) descHeading.setVisibility(View.GONE);
					if (descSeparator != null) descSeparator.setVisibility(View.GONE);
					if (descText != null) descText.setVisibility(View.GONE);
				} else {
					if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
					if (descSeparator != null) descSeparator.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// Position the scrollview after its content has been laid out.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// A live stream whose URI passes differsFromLast gets a StreamInfoTask; another stream
			// shows the dialog with empty stream info at once; an asset opens its file under the
			// playlist folder; anything else uses HttpInfoTask. Results come back through
			// callbacks that call showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLast(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
							@Override public final void onDone(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override public final void onDone(AudioItem result) {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						String baseUri = item.uri;
						// For example folder Radio246051/radio_playlist_2 and URI a.mp3 give
						// Radio246051/radio_playlist_2/a.mp3; a null or empty folder uses the URI
						// alone.
						String folder = playlist != null ? playlist.folder : "Radio246051/radio_playlist_2";
						String path = folder != null && !"".equals(folder) ? folder + "/" + baseUri : baseUri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override public final void run() {
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									showToast(getString(R.string.error_getting_track_metadata, item.title));
								}
							});
						}
					}
					return;
				}
				HttpInfoTask task = new HttpInfoTask(callback);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// Reached when no item was stored; the progress dialog is removed and a toast says no
			// track was selected.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override public final void run() {
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						showToast(getString(R.string.no_track_selected));
					}
				});
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from setSoundWithPermission and the row comes from
	 * pendingItemId; an empty result array counts as a denial. Both pending fields are cleared
	 * afterwards on each path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_AUDIO_SETRINGTONE:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION_SETRINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM_SETRINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping this instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back, including the LastBad7Html spelling; the scroll offset
	 * is captured only while the track info dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding is guarded by both flags so a bind in progress is not repeated. The receivers use
	 * LocalBroadcastManager, so only broadcasts sent inside this process reach them.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!playerServiceBound && !playerServiceBinding) {
			playerServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app867202.Radio246051.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes with whatever service reference is held; a new binding refreshes again in
		// onServiceConnected.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync, unbinds
	 * both services and unregisters the receivers. The title view and seek bar are dropped so they
	 * are looked up again, and hideRefreshAction clears any recorded progress request.
	 */
	@Override public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio246051_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (playerServiceBound || playerServiceBinding) {
			unbindService(playerConnection);
			playerServiceBound = false;
			playerServiceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int invertedColor) {
		// A known colour becomes the controls' background; the inverted colour tints the icons,
		// with -1 falling back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(invertedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main is the layout whose music_controls stub onCreate inflates.
		setContentView(R.layout.audio_main);
	}
}
