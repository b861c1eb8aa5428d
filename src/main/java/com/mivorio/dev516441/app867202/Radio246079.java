/*
 * Shows a radio station playlist in a RecyclerView and drives a bound AudioService through intents
 * for play, pause, stop, previous and next, while local broadcasts from that service update the
 * title, elapsed time, seek bar and play/pause buttons. The playlist is either built directly from
 * resource arrays or loaded and expanded by Radio246079_PlaylistManager, which stores it as
 * Radio246079_playlist.json and reports back through PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers the receivers; onStop saves, unbinds and
 * unregisters them, so every call that uses audioService or audioCacheService checks for null
 * first. Long-pressing a row opens a context menu whose group id encodes the action and whose item
 * id is the playlist index. From that menu a track can become a ringtone, notification or alarm
 * sound once the permission steps pass, or be shared, inspected through dialogs 2 and 3,
 * downloaded or removed from the cache.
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

public class Radio246079 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	// <Color fields>
	int toolbarColor = -1;
	private int swatchColor;
	/**
	 * Replaced by applyToolbarTheme, which onCreate calls with -1; this starting value remains
	 * only if the toolbar theme attribute resolves to 0.
	 */
	private int colorValue = -536870913;
	private int tintColor = -536870913;
	// </Color fields>

	// <Player fields>
	private int pendingPermissionType = -1;
	/**
	 * Holds the playlist index of the item to use as a sound while a permission dialog or settings
	 * screen is open; it is reset to -1 together with pendingPermissionType.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True only between onServiceConnected and an unbind or disconnect of the player connection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a binding that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start on a fresh launch, taken from the "AutoPlayTrack" intent extra. Whichever of
	 * refreshAdapter or onServiceConnected first has both the playlist and the service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True on a fresh launch that does not come from the notification. The first place that has
	 * both playlist and service then plays track 0, but only if the service is stopped, or is
	 * paused on another playlist.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a retained instance during recreation and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created when the cache service connects and cancelled in onStop, so the background
	 * reconciliation does not outlive the binding.
	 */
	private PlaylistCacheTask cacheTask;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean audioCacheBound;
	private PendingTaskHolder pendingLoad;
	/**
	 * These four flags gate both the context menu entries and the handlers in
	 * onContextItemSelected, so an entry cannot act once its flag is false.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	// </Player fields>

	private boolean startProgressWhenReady;
	/**
	 * True when the resource tracks must be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart refreshes the ad.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh item stays in the options menu; it is removed when this is false.
	 */
	private boolean needRefreshAction;

	// <Music Controls fields>
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean shareActionVisible = true;
	/**
	 * Last text put in the title view, kept so it survives recreation and so the Stopped handling
	 * can compare it with the no_track string.
	 */
	private String statusText;
	// </Music Controls fields>

	// <Track Info fields>
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoScrollY are filled by showTrackInfo, saved in
	 * onSaveInstanceState and read back by onPrepareDialog when dialog 2 is built.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info lookup behind progress dialog 3 is running or about to run; it is cleared
	 * when the result arrives, the lookup fails or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup, so that cancelling the progress dialog or destroying the activity can stop
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream URL by isNewBadHtml; when they are equal, the stream lookup is
	 * skipped and empty info is shown at once. It is volatile so that a value written on one
	 * thread is seen on another.
	 */
	volatile String lastBadHtml;
	// </Track Info fields>

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public final void onItemClick(int index) {
		// RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so negative
		// indexes are ignored.
		if (index < 0) return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry uses its group id as the action code and the playlist index as its item id,
		// which is how onContextItemSelected finds both. The track info entry (group 6) is added
		// only when the item exists, and the ringtone entry only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isCellularPhone()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
			// The cache entries are exclusive. A cached file gives only remove (19); a queued or
			// downloading item gives only cancel (13); anything else gives download-and-play (11)
			// and add-to-cache (12).
			if (item != null && item.isDownloadable() && audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
				if (audioCacheService.hasCachedFile(item.uri)) {
					menu.add(19, itemIndex, 0, R.string.audio_context_menu_remove_from_cache);
				} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, itemIndex, 0, R.string.audio_context_menu_download);
					menu.add(12, itemIndex, 0, R.string.audio_context_menu_add_to_cache);
				}
			}
		}
	}

	/**
	 * Builds the listening_to text as title, then the non-empty year, artist and album in
	 * parentheses separated by commas, then the uri. For example title "Jazz", year "", artist
	 * "Band", album "Live" and uri "a.mp3" give "Jazz (Band, Live) a.mp3". Without a title only
	 * the uri is used, and with neither the format receives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			// Build now-playing text - title followed by list of entities in parentheses, if any
			// nowPlayingText = title (basis, performers, album)
			String title = item.title;
			if (title != null && title.length() > 0) {
				String flavor;
				String basis = item.year;
				String performers = item.artist;
				String album = item.album;

				boolean haveBasis = (basis != null && basis.length() > 0);
				boolean havePerformers = (performers != null && performers.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				// With no year, artist or album the parentheses are left out entirely, so the text
				// is just the title.
				if (!(haveBasis || havePerformers || haveAlbum)) {
					flavor = title;
				} else {
					flavor = title + " (";
					if (haveBasis) {
						flavor += basis;
						if (havePerformers)
							flavor += ", " + performers;
						if (haveAlbum)
							flavor += ", " + album;
					} else if (havePerformers) {
						flavor += performers;
						if (haveAlbum)
							flavor += ", " + album;
					} else if (haveAlbum)
						flavor += album;

					flavor += ")";
				}
				if (item.hasUri()) {
					if (flavor.length() > 0)
						flavor += " ";
					flavor += item.uri;
				}
				nowPlayingText = flavor;
			} else {
				String trackFile = item.uri;
				if (trackFile != null && trackFile.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the pending pair before any dialog opens, because the dialog callbacks and
	 * onRequestPermissionsResult run later and read it from the fields. The storage permission
	 * request uses permissionType as its request code, so the result can be mapped back to the
	 * ringtone type.
	 */
	private void setRingtoneWithPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingRingtoneType = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {

									// Positive button clicked
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio246079.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									// Negative button clicked
									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and any other button clear the pending pair, so a
									// later permission result cannot act on a stale item.
									default:
										pendingPermissionType = -1;
										pendingRingtoneType = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// Permission has already been granted
			switch (permissionType) {
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Lookup callbacks may call this off the main thread, so the dialog work is posted to the
	 * handler, which was created on the activity's thread. It first removes progress dialog 3,
	 * then fills the track info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by identity; that instance means no stream
					// data, so only the item title is shown.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero online value selects the online status string; the listener
						// counts and bitrate follow, one per line.
						String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = statusString + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the saved scroll, so a newly shown info dialog opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}

			});
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's playlist, which may be a
	 * different object. It also stores the mode name under PLAYLIST_MODE, the key getPlaybackMode
	 * reads back. commit writes synchronously, so the next read sees the new value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (localPlaylist != null)
			localPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The service receives the mode through setRepeatMode and the local playlist gets it directly;
	 * the name is stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeat.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The same listener handles both buttons and tells them apart by its which argument;
	 * dismissing by back or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(question).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 * The pause button is visible only when activePlaylist is true and the service is playing this
	 * playlist; in every other case the play button is shown. Views are looked up lazily because
	 * onStop clears some cached references.
	 */
	private void updatePlayPauseButtons(boolean activePlaylist) {
		boolean showPlay = activePlaylist && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (showPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains the need, then opens the system screen for modifying settings with request code 50;
	 * onActivityResult continues from the stored pending pair when the user returns.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingRingtoneType = itemIndex;
		// Show an explanation to the user *asynchronously* -- don't block
		// this thread waiting for the user's response! After the user
		// sees the explanation, try again to request the permission.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							// Positive button clicked
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI makes the settings screen open directly on this
								// app's entry.
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
								startActivityForResult(intent, 50);
								break;

							// Negative button clicked
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
								break;

						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
					}

				});
	}

	/**
	 * Reuses a single Toast, so rapid repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Passing -1 takes the primary color from the resolved toolbar theme, and any other value is
	 * used as given. tintColor starts at that color and becomes the theme's secondary color when
	 * the theme attribute resolves. The play, pause and stop icons and the title and time texts
	 * are painted with colorValue.
	 */
	private void applyToolbarTheme(int passedValue) {
		if (passedValue == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				colorValue = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else
			colorValue = passedValue;

		// Set control tint color
		tintColor = colorValue;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int controlColorValue = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), colorValue);
			tintColor = controlColorValue;
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(colorValue);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(colorValue);

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in this order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and not a ringtone request on a device without a phone radio. Only then does
	 * SetRingtoneService receive the item, the asset folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String timeString) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and starts the play action with
	 * the index. recyclerView must already exist, since its adapter supplies the item, and nothing
	 * happens until the service is known.
	 */
	private void playTrack(int itemIndex) {

		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			// Turns off the service's auto-play so that only the explicit play intent below starts
			// playback.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemIndex);

			startService(intent);
			// Clearing the cached title view makes syncPlayerUi fetch it again and write the new
			// now-playing text, because it only sets the title when this reference is null.
			trackTitleView = null;
			// A first play may come before the connection exists; the bind then delivers the
			// service to onServiceConnected, which updates the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				syncPlayerUi();
		}
	}

	private void setTrackTitle(String titleString) {
		// Stored so onSaveInstanceState can keep the text and so the state handlers can compare it
		// with no_track.
		statusText = titleString;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleString);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws, and
	 * every caller here passes only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio246079_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the permission is
		// granted now, setRingtoneWithPermission continues with the storage permission check;
		// otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingRingtoneType);
			} else {
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the permission types that setRingtoneWithPermission passed to
		// requestPermissions. A denial, or an empty result array from an interrupted request, does
		// nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes handled by super, so a pending sound request
		// cannot survive one permission round.
		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a playlist shell with the folder, source, saved shuffle mode and class-name id as
	 * the manager's current playlist, then sends the EXPAND action with the resource array ids.
	 * The manager is asked to save the result as JSON, and the refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void loadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio246079_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio246079/radio_playlist_30";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The shell is built without withResources; the track arrays travel in the intent extras
		// below instead.
		Radio246079_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246079_track_files);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246079_track_titles);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246079_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246079_track_types);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246079_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved list position. An explicit auto-play index wins over autoPlayPending, and either is
	 * consumed once the service is known.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio246079);
			recyclerView.setAdapter(adapter);
		} else {
			adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
				// && binds tighter than ||, so the test reads "stopped, or paused on a different
				// playlist". A track therefore never interrupts playback that is running or paused
				// on this same playlist.
				if (audioService.isStopped() ||
						(audioService.isPaused()) && (!playingThisPlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused()) && (!playingThisPlaylist))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named file shared by the playlist mode keys (PLAYLIST_MODE, REPEAT_MODE); the list position
	 * uses getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio246079_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// These four ids are looked up without a null check, so the controls layout must contain
		// all of them.
		for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
			findViewById(id).setOnClickListener(this);


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// LinearLayoutManager is used here, this will layout the elements in a similar fashion
		// to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
		// elements are laid out.
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (toolbarColor == -1) {
			// Later passed to AppInfo.getAppName to build the fallback share text.
			toolbarColor = AppInfo.getAppId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running when the activity was destroyed counts as getting
			// track info, which sets the playlist max age below to 0.
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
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
			// Auto-play comes from the launch intent only on a fresh create, so rotation or other
			// recreation does not restart a track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// Starts a load only when the manager is not already loading. Expandable resource tracks
		// go through the manager's LOAD action; otherwise the playlist is built directly from the
		// resource arrays and shown at once.
		if (!Radio246079_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246079_track_types, R.array.Radio246079_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24*60*60*1000 is 86,400,000 ms, one day; the age drops to 0 while track info is
				// shown or being fetched.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24*60*60*1000L : 0L; // One day
				Intent expandItent = new Intent("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.action.LOAD",
						null, this, Radio246079_PlaylistManager.class);
				expandItent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246079_playlist.json");
				expandItent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(expandItent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio246079/radio_playlist_30";
				expander = expander.withResources(this, R.array.Radio246079_track_files, R.array.Radio246079_track_titles,
						R.array.Radio246079_track_descriptions, R.array.Radio246079_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				// The service is not bound yet, so auto-play stays pending here and
				// onServiceConnected consumes it.
				refreshAdapter();
			}
		} else {
			// On recreation the saved flags are kept, and the expandable check runs only on a
			// fresh create; a running expansion gets its spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246079_track_types, R.array.Radio246079_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio246079_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarTheme derive the control color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Reads the player type, binds the audio service with the START action and binds the cache
	 * service, each only once. It then registers the three local receivers and syncs the UI.
	 * audioService is still the reference from an earlier start, because only onDestroy clears it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
			// The START intent carries player type 3, the same value written to
			// audioService.playerType everywhere else.
			intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound) {
			bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			audioCacheBound = true;
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		syncPlayerUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position and player state every time the screen leaves the foreground, so
		// restoreListPosition can scroll back after a restart.
		savePlayerState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist when it is expandable and the manager is not already saving, cancels the
	 * cache reconciliation, and unbinds both services and all three receivers. It also stops the
	 * blink and drops cached views so they are looked up again. Binding and registering restart in
	 * onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save now in case activity destroyed due to app killed
		if (playlistExpandable &&
				!Radio246079_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		// Unbinds when a bind was only requested, too, so every bindService call from onStart or
		// playTrack is matched.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinkTimer != null)
			blinkTimer.stop();

		// Dropped so the next syncPlayerUi or position update finds the views again and rewrites
		// the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stops a running info lookup so its result is not delivered to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saved so that onCreate can restore the pending lookup item and count it as getting track
		// info.
		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored trackInfoScrollY is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Music controls
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the options menu and forces the share item into the action bar, or removes it. The
	 * refresh item is kept only when needRefreshAction is true, and a refresh that started before
	 * the menu existed is shown now through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu systemMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, systemMenu);

		if (shareActionVisible) {
			MenuItem bookmarkItem = systemMenu.findItem(R.id.share);
			if (bookmarkItem != null) {
				bookmarkItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (bookmarkItem != null) {
					bookmarkItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					bookmarkItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			systemMenu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// Keeping this reference lets showRefreshAction and hideRefreshAction expand or
			// collapse the item later; it is null whenever the item is removed.
			refreshMenuItem = systemMenu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			systemMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, systemMenu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the list position first, then re-expands the playlist from resources; the
			// spinner runs until the manager reports back.
			case R.id.refresh: {
				savePlayerState();
				loadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Prefers the service's now-playing text (unless it equals no_track) followed by the
			// current item's uri. Without a service track it uses the playlist's current item, and
			// when the text is still empty it falls back to the app name.
			case R.id.share:
				String shareString = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						shareString = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri()) {
						if (shareString.length() > 0)
							shareString += " ";
						shareString += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareString.length() == 0)
					shareString = getString(R.string.listening_to, AppInfo.getAppName(this, toolbarColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				handled = true;
				break;

			// The two shuffle cases leave handled false, so the item is also passed on to super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat cases count as handled only when a playlist exists.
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Play sends the playlist's current index, or 0 when there is no playlist. Prev and next go
	 * through the service only when it holds this playlist; otherwise only the local cursor moves
	 * and the list is redrawn.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles based on the persisted mode rather than the playlist field, so the
			// preference decides the current state.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a playlist it
			// starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// -1 is the item id of entries not created by onCreateContextMenu, so they go straight to
		// super.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();

		// Group ids are the action codes added in onCreateContextMenu, and itemId is the playlist
		// index.
		switch (groupId) {
			case 1:
				// Groups 1 to 3 first make sure the app may modify system settings; without that
				// permission the settings screen opens, and onActivityResult continues the
				// request.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							String shareString = buildNowPlayingText(item1);
							if (shareString.length() == 0)
								shareString = getString(R.string.listening_to, AppInfo.getAppName(Radio246079.this, toolbarColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;

			// Download and then play. It builds a play intent for AudioService with the track
			// index, player type, playlist id, manager prefix and title, plus a PendingIntent that
			// reloads the playlist JSON. The play intent is wrapped in a PendingIntent that the
			// cache runs when the download finishes.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// With flags 0, PendingIntent.getService returns an existing PendingIntent
						// unchanged when one with an equal intent and the same request code is
						// still alive, so the extras set here take effect only under a request
						// code not already in use.
						int playRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackLabel = item2.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246079_PlaylistManager.getActionPrefix());
						if (trackLabel != null && !trackLabel.isEmpty())
							playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", trackLabel);

						Intent loadIntent = Radio246079_PlaylistManager.createLoadIntent(this, "Radio246079_playlist.json");
						playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playIntentSender = PendingIntent.getService(
								this, playRequestCode, playIntent, 0);
						if (playIntentSender != null) {
							// With a bound cache service the download is requested directly;
							// otherwise the DOWNLOAD action carries the same data and the autoplay
							// PendingIntent in extras.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, playIntentSender);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", playIntentSender);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Queues the download without auto-play, either through the bound service or through a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						Intent intent = null;
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
						} else
							audioCacheService.enqueueDownload(item2.uri);

						if (intent != null)
							startService(intent);
					}
				}
				break;

			case 13:
				if (playlist == null)
					break;

				if (audioCacheService != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null)
						audioCacheService.cancelDownload(item2.uri);
				}
				break;

			// Both groups simply play the selected row, like a normal click.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: {
				Intent intent = null;
				if (audioService == null || playlist == null)
					break;

				// Pause and stop act only when the service plays this playlist and the selected
				// row is its current track; for any other row no intent is sent.
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
						&& (playlist.isCurrentIndex(itemId));
				if (isCurrentTrack) {
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}

				if (intent != null)
					startService(intent);
				break;
			}

			case 17: {
				Intent intent = null;
				if (audioService == null || playlist == null)
					break;

				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
						&& (playlist.isCurrentIndex(itemId));
				if (isCurrentTrack) {
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}

				if (intent != null)
					startService(intent);
				break;
			}

			case 18:
				if (audioService == null || playlist == null)
					break;

				// Resetting the player happens only for the current track of this playlist. The
				// cached progress is reset to 0 whenever the cache service is bound, and the list
				// is redrawn only when something was reset.
				boolean stopAndDelete =
						playlist.isSameAs(audioService.getPlaylist())
								&& (playlist.isCurrentIndex(itemId));
				boolean didDelete = false;
				if (stopAndDelete) {
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
					audioService.resetPlayer();
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					didDelete = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					didDelete = true;
				}

				if (didDelete) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;

			// Removes the cached file, through the bound service or through a DELETE action intent
			// when the service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item2.uri);
							startService(intent);
						} else
							audioCacheService.removeCachedFile(item2.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Dialog 2 shows the track info and keeps its inflated view in trackInfoView for
	 * onPrepareDialog and for saving the scroll offset; OK or cancel clears showingTrackInfo.
	 * Dialog 3 is the indeterminate progress shown while the lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 2: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the progress stops the lookup and removes dialog 3, so the
						// next showDialog(3) builds a new one through onCreateDialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, so dialog 2 is refilled from the current fields each time. Every
	 * section with empty or null text hides its heading, separator line and text; the others are
	 * filled and shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Resetting dialogs initially filled in by onCreateDialog()
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView;
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title falls back to the track_has_no_title string.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);

						titleTextView.setText(title);
					}

					// Init artist info
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(android.view.View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(android.view.View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(android.view.View.GONE);
					}

					// Init album info
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(android.view.View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(android.view.View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(android.view.View.GONE);
					}

					// Init year info
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(android.view.View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(android.view.View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(android.view.View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(android.view.View.GONE);
					}

					// Init shoutcast info
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(android.view.View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(android.view.View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(android.view.View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(android.view.View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(android.view.View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(android.view.View.VISIBLE);

							// Scroll to the saved trackInfoScrollY
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(android.view.View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(android.view.View.GONE);
					}
				}
				break;
			}

			// Starts the lookup behind the progress dialog. Live streams query stream info unless
			// their URL equals lastBadHtml, in which case empty info is shown at once. Other items
			// read tags from the asset or over HTTP.
			case 3: {
				final AudioItem localItem = pendingTrackItem;
				if (localItem != null) {
					if (localItem.type.isLiveStream()) {

						if (isNewBadHtml(localItem.uri)) {
							pendingTrackItem = localItem;

							Radio246079$15 callback = new Radio246079$15(this, localItem);
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{localItem.uri});
						} else {
							showTrackInfo(localItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = localItem;

						Radio246079$16 callback = new Radio246079$16(this, localItem);
						if (localItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String fileName = localItem.uri;
								// The asset path is the playlist folder plus the uri, for example
								// "Radio246079/radio_playlist_30" and "x.mp3" give
								// "Radio246079/radio_playlist_30/x.mp3"; the same folder is used
								// when there is no playlist.
								String assetPath = playlist != null ? playlist.folder : "Radio246079/radio_playlist_30";
								// null or empty folder means the file is at the top of the assets dir
								if (assetPath != null && !"".equals(assetPath))
									fileName = assetPath + "/" + fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null)
									handler.post(new Radio246079$17(this, localItem));
							}
						} else {
							HttpInfoTask httpTask = new HttpInfoTask(callback);
							infoTask = httpTask;
							httpTask.execute(new String[]{localItem.uri});
						}
					}
				} else {
					if (handler != null)
						handler.post(new Radio246079$18(this));
				}
				break;
			}
		}
	}

	/**
	 * Takes the service from the binder, marks it bound and syncs the UI, starting the blink when
	 * this playlist is paused. It then shares the playlist: an empty service gets this one, and a
	 * service already holding the same playlist lends its instance. Last, any pending auto-play is
	 * consumed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance means cursor moves and mode changes on
					// either side act on one shared object.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Same rule as in refreshAdapter: auto-play only when the service is stopped, or
				// paused on a different playlist.
				boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (mayAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; serviceBindRequested stays set, so onStart does not
			// bind again while the system may reconnect this binding.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			// The cache data file is switched first, then this screen's cache file is requested,
			// and only after that does the reconciliation task start against the loaded state.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio246079_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Radio246079.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Writes the first completely visible row, or 0 when none is fully visible, together with the
	 * playlist's player state name and current index. It uses activity-private preferences, which
	 * restoreListPosition reads.
	 */
	private void savePlayerState() {

		if (layoutManager != null) {
			// Save index and top position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						int playingItemIndex = playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", playingItemIndex);
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Apps could write system settings without runtime approval before API 23, so older
		// versions always report true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restore saved position
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE means the
		// device has no phone radio.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. If the menu is not built
	 * yet, it records the request for onCreateOptionsMenu instead.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			// Menu not created yet, so show it once the action is ready
			startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking() {
		// The blink may have left the time text INVISIBLE, so stopping it also makes the text
		// visible again.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	// Hands the loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service still holds this same playlist but with different content, the current
		// track carries over. The service's index is kept if it still points at the service's
		// current item; otherwise the item is searched in newPlaylist by identity, then by uri. If
		// the service holds a different playlist, it returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							newIndex = -1;
					}
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// Copies the service's actual playback state so the new list shows the right play
				// or pause status.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);

				// Enum.valueOf requires the STATE extra to name a PlaybackState constant exactly.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Playing:
						syncPlayerUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Preparing shows the new now-playing text and resets the seek bar and time to
					// zero before playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Redraws every row after a state change so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					// The position goes straight into the seek bar progress and, formatted by
					// TimeFormatter, into the time text.
					int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
			} else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped and the title
				// already shows something other than no_track, the new text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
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
	 * Adopts playlists the manager finished loading or expanding. A missing playlist after LOAD
	 * falls back to expanding from resources, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlayingBefore = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// wasPlayingBefore is true when the service has no playlist or already holds
					// this one; it can only be true when audioService is non-null.
					wasPlayingBefore = servicePlaylist == null ||
							servicePlaylist.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist localPlaylist = Radio246079_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;

					// A loaded playlist always starts with repeat OFF and the persisted shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// Saved again right after loading so the JSON reflects the adopted playlist
					// with its modes.
					savePlaylist();

					if (wasPlayingBefore) {
						// Safe to call without a null check, because wasPlayingBefore can only be
						// true when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

					}

					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylist();
			} else if ("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingBefore = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasPlayingBefore = servicePlaylist == null ||
							servicePlaylist.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist localPlaylist = Radio246079_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// No save here, because loadPlaylist already asked the manager to save after
					// expanding.
					refreshAdapter();

					if (wasPlayingBefore) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
				if (statusString != null) {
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
	}

	/**
	 * The SAVE intent carries only the file name, so the manager's current playlist must be set
	 * before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246079.PlaylistManager.action.SAVE",
				null, Radio246079.this, Radio246079_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246079_playlist.json");
		Radio246079_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The stored PLAYLIST_MODE wins; otherwise the playlist's mode is used, then the service's,
	 * and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
				shuffleMode = audioService != null ? audioService.getShuffleMode() :
						Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Does nothing unless the service plays this playlist. The title is rewritten only when the
	 * view reference was cleared, the time shows the current position, and the once-per-second
	 * progress updater starts while playing.
	 */
	private void syncPlayerUi() {
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (!audioService.hasTrack()) {
			setTimeText("0:00");
		} else {
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int duration = audioService.getPosition();
			setTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressUpdater, 1000);
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Polls the service position once per second and reschedules itself only while playing, so the
	 * loop ends by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles cache entries with the files on disk in the background. Each ready item of this
	 * playlist is checked, and the current item is marked with the service's live state. Without a
	 * service only the file checks run. It returns whether any entry changed, and onPostExecute
	 * then redraws the list.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio246079 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean continueInBackground = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;

						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.isItemReady(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.available) {
								// A file counts only when caching is enabled and the cached path
								// exists, so with caching disabled every available entry becomes
								// unavailable.
								boolean foundOnExternal = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
								if (!foundOnExternal) {
									activity.audioCacheService.setItemAvailable(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundOnExternal = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
								if (foundOnExternal)
									activity.audioCacheService.setItemAvailable(url, true);
								else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download enabled, QUEUED non-stream items are queued
							// again. Otherwise a PLAYING or STREAMING entry that is not this
							// playlist's current item is marked STOPPED.
							if (continueInBackground &&
									cacheState == CacheItem.CacheState.QUEUED) {
								boolean isNonStream = item.isDownloadable() && !item.type.isLiveStream();
								if (isNonStream)
									activity.audioCacheService.enqueueDownload(item.uri);
							} else {

								if (((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
										&& (!isThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item gets STREAMING or PLAYING while the service plays,
						// PAUSED while paused, and is left as is in any other state.
						if (isThisPlaylist && isCurrentItem) {
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying())
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else if (activity.audioService.isPaused())
								cacheState = CacheItem.CacheState.PAUSED;
							else
								continue;
							activity.audioCacheService.setItemState(url, cacheState);
							changed = true;
						}
					}
				} else {
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.uri;
						if (activity.audioCacheService.isItemReady(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.available) {
								boolean foundOnExternal = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
								if (!foundOnExternal) {
									activity.audioCacheService.setItemAvailable(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundOnExternal = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
								if (foundOnExternal)
									activity.audioCacheService.setItemAvailable(url, true);
								else
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. textColor is passed on, where -1
	 * again means the color comes from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(this.swatchColor);
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Each tick flips the time text between visible and invisible, which makes it blink while
	 * playback is paused; startBlinking and stopBlinking drive it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null)
				return;

			if (timeBlinkOn)
				timeCurrentView.setVisibility(View.VISIBLE);
			else
				timeCurrentView.setVisibility(View.INVISIBLE);
			timeBlinkOn = !timeBlinkOn;
		}

	});

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
