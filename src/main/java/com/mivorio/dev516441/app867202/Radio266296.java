/*
 * Runs a playlist screen for radio streams. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and turns taps, buttons and context-menu choices into
 * Intents for AudioService, AudioCacheService, SetRingtoneService and Radio266296_PlaylistManager.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop unbinds and unregisters each of them. The playlist field is shared with the audio
 * service: when the service connects, or a playlist is loaded or expanded, the activity either
 * adopts the service's matching playlist or hands its own to the service. A one-shot autoplay
 * request is used by onServiceConnected or refreshPlaylistAdapter, whichever runs with both the
 * playlist and the service present, and track details for the info dialog are fetched by
 * background tasks between a progress dialog and the info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Listens to its own control buttons (play, pause, stop, previous, next, shuffle and repeat) and
 * receives row clicks and context-menu requests from PlaylistAdapter, which refreshPlaylistAdapter
 * builds with this activity passed as all three listener arguments.
 */
public class Radio266296 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and re-applied in onCreate, so
     * the title survives recreation, and it is compared with the no_track string to decide whether
     * a stop or a new now-playing text should blank the title.
     */
    private String statusText;
	/**
	 * Static, so one checker serves every instance; isParentReachable is its only user here.
	 */
	private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();
	/**
	 * Set from the binder when the playback service connects and cleared only in onDestroy;
	 * playback actions check it for null and do nothing without it.
	 */
	private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set both when bindService is called in onStart and when the connection arrives, and cleared
     * in onStop after unbinding, so onStart binds the cache service at most once per start.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * it stays null until that dialog is first created.
	 */
	private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it while the
     * dialog shows, onCreate restores it, onPrepareDialog applies it, and showTrackInfo resets it
     * to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet looked up. onCreate fills it from AppInfo.getAppId, and the share text uses
     * it to name the app when no track text is available.
     */
    int appLabelId = -1;
	/**
	 * Text fields of the track info dialog. showTrackInfo sets them, onPrepareDialog shows each
	 * non-empty one under its heading, and all of them are saved and restored with the instance
	 * state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
    String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched. The track-info menu entry sets it before showing
	 * dialog 3, it is cleared when results arrive or the fetch is cancelled, and it is saved so
	 * onCreate can treat a fetch in progress as a restore.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background fetch behind the progress dialog; cancelling that dialog or destroying the
	 * activity cancels it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml returns false for a URI equal to this value, and dialog 3 then skips the stream
	 * fetch and shows the item with ShoutcastInfo.empty().
	 */
	volatile String lastBadHtml;
    /**
     * True when Playlist.hasResourceTracks finds tracks in the resource arrays. It selects the
     * manager-based load in onCreate, makes onStop save the playlist and makes onRestart refresh
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start that was not opened from a notification. It asks for track 0 to
     * play once, and it is cleared after the first attempt whether or not playback began.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Found in onCreate. The adapter is attached later by refreshPlaylistAdapter, so getAdapter
     * returns null until a playlist has been shown.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row in the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu is not built yet or has no refresh
     * action. showRefreshAction expands its action view and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;
    /** When true, spinning the refresh action will be scheduled for when it is available */
    private boolean startProgressWhenReady;
	/** True when the refresh action should be shown in the options menu */
	private boolean needRefreshAction;
    /**
     * Boolean set to true when the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It is replaced by the service's copy when the two are the
     * same list, or by a loaded or expanded list from the playlist manager, and it can be null
     * until one of the load paths completes.
     */
    private Playlist playlist;
	private PendingTaskHolder serviceTask;
    /**
     * On connect, points the cache service at its files, asks it to load this screen's cache file
     * and starts a CacheSyncTask to reconcile the list with the cache. On disconnect only the
     * bound flag and serviceTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
    	public final void onServiceConnected(ComponentName className, IBinder service) {
    		// The binder is cast to ServiceBinder and the service object is taken from serviceRef,
    		// so the activity calls the cache service directly instead of through Intents.
    		Radio266296.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		Radio266296.this.cacheBound = true;
            // switchFile is called before requestLoad, and the sync task starts right after on
            // whatever cache state the service then holds.
            Radio266296.this.audioCacheService.switchFile("audio_cache.dat");
            Radio266296.this.audioCacheService.requestLoad("Radio266296_cache.dat");
            // A new task is created on each connection because an AsyncTask can run only once; the
            // task reaches the activity's playlist and services through its radio field, which
            // must be set before execute.
            Radio266296.this.cacheSyncTask = new CacheSyncTask();
            Radio266296.this.cacheSyncTask.radio = Radio266296.this;
            Radio266296.this.cacheSyncTask.execute();
            isCacheEnabled();
    	}

        @Override
    	public final void onServiceDisconnected(ComponentName arg0) {
    	    Radio266296.this.cacheBound = false;
            Radio266296.this.serviceTask = null;
            isCacheEnabled();
    	}
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Links the bound AudioService with this screen's playlist and, once the service is available,
     * performs any pending autoplay.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
    	public final void onServiceConnected(ComponentName className, IBinder service) {
    		Radio266296.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		Radio266296.this.serviceBound = true;
            isRadio();
            // Brings the title, time and buttons in line with the service, and restarts the
            // blinking time display if this playlist is paused.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
    	    if (Radio266296.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the local copy, so
                // both refer to one object that holds the service's current position. An empty or
                // missing service playlist is given the local one instead. A non-empty playlist of
                // a different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio266296.this.playlist.isSameAs(servicePlaylist)) {
                        Radio266296.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Radio266296.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
    	        // Example: with the service paused on this same playlist, isPaused is true but
    	        // isSameAs is also true, so mayAutoPlay is false and the paused session is kept.
    	        boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !Radio266296.this.playlist.isSameAs(audioService.getPlaylist()));
    	        // An explicit track index from the launching Intent takes precedence over
    	        // autoPlayOnStart. Both flags are cleared afterwards, so the request is honoured
    	        // at most once even if refreshPlaylistAdapter runs later.
    	        if (autoPlayTrack >= 0) {
    	            if (mayAutoPlay) {
    	                playTrack(autoPlayTrack);
    	            }
                    autoPlayTrack = -1;
    	            autoPlayOnStart = false;
    	            return;
                }
                if (autoPlayOnStart) {
    	            if (mayAutoPlay) {
    	                playTrack(0);
    	            }
    	            autoPlayOnStart = false;
                }
            }
    	}

        @Override
    	public final void onServiceDisconnected(ComponentName arg0) {
    	    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    	    Radio266296.this.serviceBound = false;
    	}
    };
    /**
     * Each tick toggles the current-time label between visible and invisible, which makes the time
     * blink while paused. startBlinking and stopBlinking drive the timer, and stopBlinking leaves
     * the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio266296.this.currentTimeView != null) {
                TextView textView = Radio266296.this.currentTimeView;
                int vis;
                // timeVisible holds the state to apply on this tick and is flipped afterwards, so
                // successive ticks alternate.
                if (Radio266296.this.timeVisible) {
                   vis = View.VISIBLE;
                } else {
                   vis = View.INVISIBLE;
                }

                textView.setVisibility(vis);
                Radio266296.this.timeVisible = !Radio266296.this.timeVisible;
            }

        }
    });
    /**
     * View lookups are cached lazily through findViewById. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView, which forces a fresh lookup and makes
     * updateNowPlayingUi set the title again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds share text for an item: the title, then the non-empty album, artist and year in
     * parentheses separated by commas, then the URI. With no title it uses the URI alone, and with
     * neither the listening_to string gets an empty argument. Example: title T, artist A, year Y,
     * no album, URI u gives listening_to applied to T (A, Y) u.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackItem = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackItem = trackItem != null && trackItem.length() > 0;
                if (hasAlbum || hasArtist || hasTrackItem) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + trackAlbum;
                        if (hasArtist) {
                            text = text + ", " + trackArtist;
                        }

                        if (hasTrackItem) {
                            text = text + ", " + trackItem;
                        }
                    } else if (hasArtist) {
                        text = text + trackArtist;
                        if (hasTrackItem) {
                            text = text + ", " + trackItem;
                        }
                    } else if (hasTrackItem) {
                        text = text + trackItem;
                    }

                    text = text + ")";
                }

                // The titled branch tests hasUri, while the untitled branch below tests item.uri
                // for emptiness directly.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    text = item.uri;
                }
            }

        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets an item as ringtone (type 1), notification sound (2) or alarm (3, passed on as sound
     * type 4) once WRITE_EXTERNAL_STORAGE is granted. Otherwise it asks for the permission with
     * type as the request code, and onRequestPermissionsResult completes the request with the
     * remembered item. The pending fields are stored first so that the rationale dialog and the
     * permission result can both find them.
     */
    private void setItemSoundWithPermission(final int type, final int itemId) {
        this.pendingPermissionType = type;
        this.pendingPermissionItemId = itemId;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is not
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so which tells them apart: -1 is the
                        // positive (OK) button and -2 the negative (Cancel) button. Cancel or any
                        // other value drops the pending request.
                        switch (which) {
                            case -2:
                                Radio266296.this.pendingPermissionType = -1;
                                Radio266296.this.pendingPermissionItemId = -1;
                                break;
                            case -1:
                                // The stored type doubles as the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Radio266296.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio266296.this.pendingPermissionType);
                                break;
                            default:
                                Radio266296.this.pendingPermissionType = -1;
                                Radio266296.this.pendingPermissionItemId = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio266296.this.pendingPermissionType = -1;
                        Radio266296.this.pendingPermissionItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

            // Returns with the pending fields still set; onRequestPermissionsResult or the dialog
            // listeners consume and reset them.
            return;
        }

        // Menu type 3 becomes sound type 4, the alarm entry in getSoundTypeName. Any other type
        // sets nothing, but the pending request is still cleared below.
        switch (type) {
        case 1:
            this.setSoundOfType(itemId, 1);
            break;
        case 2:
            this.setSoundOfType(itemId, 2);
            break;
        case 3:
            this.setSoundOfType(itemId, 4);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItemId = -1;
    }

    /**
     * Callback target of the info fetch. It clears the task and the pending item, then on the main
     * thread replaces the progress dialog with the info dialog, filled from the item and, for
     * streams, from their metadata. removeDialog(3) drops the progress dialog so it is built fresh
     * next time, and showingTrackInfo is set before showDialog(2) so that onPrepareDialog fills
     * the view.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio266296.this.removeDialog(3);
                    String tmpTrackTitle;
                    String tmpShoutcast;
                    // Metadata counts only when it is present and is not the empty() instance,
                    // compared by reference. Then the stream's song title is added below the item
                    // title after a blank line, and the status, listener counts, peak, maximum and
                    // bitrate are joined line by line into the metadata section. Otherwise only
                    // the item title is used.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        tmpTrackTitle = shoutcastInfo.getSongTitle();
                        if (tmpTrackTitle.length() > 0) {
                            tmpTrackTitle = audioItem.title + newLine + newLine + tmpTrackTitle;
                        } else {
                            tmpTrackTitle = audioItem.title;
                        }

                        Radio266296.this.trackTitle = tmpTrackTitle;
                        tmpShoutcast = Radio266296.this.getString(shoutcastInfo.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Radio266296.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + newLine + Radio266296.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + newLine + Radio266296.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + newLine + Radio266296.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    } else {
                        Radio266296.this.trackTitle = audioItem.title;
                        tmpShoutcast = "";
                    }

                    Radio266296.this.trackShoutcast = tmpShoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for items shown through this path.
                    Radio266296.this.trackArtist = "";
                    Radio266296.this.trackAlbum = "";
                    Radio266296.this.trackYear = "";
                    Radio266296.this.trackDescription = audioItem.description;
                    // A newly fetched track starts at the top of its description.
                    Radio266296.this.trackInfoScrollY = 0;
                    Radio266296.this.showingTrackInfo = true;
                    Radio266296.this.showDialog(2);
                    Radio266296.this.isNewHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Shows a message with OK and Cancel wired to one listener, so callers tell the buttons apart
     * by the which argument. Cancelling the dialog without a button goes to cancelListener
     * instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist; in
     * every other case play is shown and pause hidden. The buttons are looked up on first use
     * because they come from the control bar inflated from a ViewStub in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && Radio266296.this.isPlayingThisPlaylist();
        if (Radio266296.this.playButton == null) {
            Radio266296.this.playButton = (ImageButton) Radio266296.this.findViewById(R.id.play);
        }

        if (Radio266296.this.playButton != null) {
            if (isPlayingThisPlaylist) {
                Radio266296.this.playButton.setVisibility(View.GONE);
            } else {
                Radio266296.this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (Radio266296.this.pauseButton == null) {
            Radio266296.this.pauseButton = (ImageButton) Radio266296.this.findViewById(R.id.pause);
        }

        if (Radio266296.this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                Radio266296.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Radio266296.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI is never new, so a live
     * item without a URI shows empty metadata instead of starting a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Permission request kept across the permission prompt or the system settings screen; -1 in
     * either field means nothing is pending. The type is the menu group (1 ringtone, 2
     * notification, 3 alarm) and the item id is the playlist position.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItemId = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyThemeColor
     * replaces it.
     */
    private int currentColor = -536870913;
    private int toolbarColor;
    /**
     * applyThemeColor derives it from the toolbar theme's secondary color, starting from
     * currentColor when no theme is found.
     */
    private int accentColor = -536870913;
    /**
     * Switches for the context-menu entries. onCreateContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item as an action or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase read and flipped by blinkTask.
     */
    private boolean timeVisible = false;
    /**
     * Created along with the activity on the main thread, so posting to it moves track-info
     * results back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra on a fresh start, or -1 for
     * none; set back to -1 once an autoplay attempt is made.
     */
    private int autoPlayTrack = -1;

    /**
     * Explains the need, then on OK opens the system screen where the user can let this app modify
     * system settings, using request code 50. onActivityResult resumes with the remembered type
     * and item if the permission is then held. Cancel, the negative button or cancelling the
     * dialog drops the request.
     */
    private void requestWriteSettings(int type, int itemId) {
        this.pendingPermissionType = type;
        this.pendingPermissionItemId = itemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio266296.this.pendingPermissionType = -1;
                        Radio266296.this.pendingPermissionItemId = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        Radio266296.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio266296.this.pendingPermissionType = -1;
                        Radio266296.this.pendingPermissionItemId = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio266296.this.pendingPermissionType = -1;
                Radio266296.this.pendingPermissionItemId = -1;
            }
        });
    }

    /**
     * Reuses one Toast and only changes its text, so a new message replaces the one on screen.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * -1 asks for the primary color of the theme behind the toolbar_theme attribute; if the
     * attribute does not resolve, currentColor keeps its previous value. Any other color is used
     * as given. The accent is then derived from the same theme, and the play, pause and stop icons
     * and the title and time text are tinted with currentColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                this.currentColor = color;
            }
        } else {
            this.currentColor = color;
        }

        this.accentColor = this.currentColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), this.currentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.currentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.currentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone radio. The first failure shows a long toast and stops.
     * When all checks pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * actions.
     */
    private void setSoundOfType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams are refused, with the sound type's name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only a ringtone needs a phone radio; isGsmPhone also returns true when no
                    // TelephonyManager is available.
                    if (!this.isGsmPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. If the
     * permission is now held and a request is pending, the storage-permission step runs next with
     * the same type and item; if the permission is not held, the pending request is dropped. The
     * superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionItemId != -1) {
                        this.setItemSoundWithPermission(this.pendingPermissionType, this.pendingPermissionItemId);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionItemId = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, while
     * pause and stop are forwarded as service actions. Previous and next go to the service only
     * when it is playing this playlist. Otherwise they only move the local current index and
     * redraw the list, so the choice shows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                default:
                    break;
                case R.id.play:
                    if (Radio266296.this.audioService != null) {
                        Radio266296.this.audioService.setPlaylist(Radio266296.this.playlist);
                        Radio266296.this.audioService.playerType = 3;
                        Intent intent = new Intent(Radio266296.this.audioService.getPlayAction(), null, Radio266296.this, Radio266296.this.audioService.getClass());
                        // With no playlist the start index is 0.
                        int startPosition = Radio266296.this.playlist != null?Radio266296.this.playlist.getCurrentIndex():0;
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", startPosition);
                        intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        Radio266296.this.startService(intent);

                        // Analytics.
                        getAnalyticsEventName();
                        Radio266296.this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (Radio266296.this.audioService != null) {
                        Intent intent = new Intent(Radio266296.this.audioService.getPauseAction(), null, Radio266296.this, Radio266296.this.audioService.getClass());
                        Radio266296.this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (Radio266296.this.audioService != null) {
                        Intent intent = new Intent(Radio266296.this.audioService.getStopAction(), null, Radio266296.this, Radio266296.this.audioService.getClass());
                        Radio266296.this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (Radio266296.this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(Radio266296.this.audioService.getPreviousAction(), null, Radio266296.this, Radio266296.this.audioService.getClass());
                        Radio266296.this.startService(intent);
                    } else if (Radio266296.this.playlist != null) {
                        Radio266296.this.playlist.previous();
                        RecyclerView.Adapter adapter = Radio266296.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio266296.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (Radio266296.this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(Radio266296.this.audioService.getNextAction(), null, Radio266296.this, Radio266296.this.audioService.getClass());
                        Radio266296.this.startService(intent);
                    } else if (Radio266296.this.playlist != null) {
                        Radio266296.this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = Radio266296.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio266296.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved
                    // preference, and each change is stored and announced with a toast.
                    Playlist.ShuffleMode shuffleMode = Radio266296.this.getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        Radio266296.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Radio266296.this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        Radio266296.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Radio266296.this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = Radio266296.this.playlist != null ? Radio266296.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            Radio266296.this.setRepeatMode(Playlist.RepeatMode.OFF, Radio266296.this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            Radio266296.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio266296.this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            Radio266296.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio266296.this.getString(R.string.repeating_all_songs));
                    }
            }
        }

    }

    /**
     * Row menu entries carry the row position as item id and the action as group id, as set up in
     * onCreateContextMenu, so an id of -1 or an unknown group goes to the superclass. Known groups
     * return true even when a guard flag or a missing playlist means nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                case 1:
                    // Ringtone, notification and alarm all need WRITE_SETTINGS first. When it is
                    // already held, the storage-permission step runs at once; otherwise
                    // requestWriteSettings asks and onActivityResult continues.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setItemSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setItemSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setItemSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share builds the listening text for the row, falls back to the app name, and
                    // sends it with a plain-text ACTION_SEND Intent; a missing playlist or item
                    // shows a toast instead.
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        AudioItem item1;
                        String text;
                        if (this.playlist != null) {
                            item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                text = this.buildListeningText(item1);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelId)});
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info only stores the item and shows progress dialog 3; onPrepareDialog
                // then starts the fetch that fills the info dialog.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.pendingTrackInfoItem = item1;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play builds a PLAY Intent that lets the audio service start this
                // track on its own. It carries the track index, player type, playlist id, the
                // manager's action prefix, the title and a PendingIntent that reloads
                // Radio266296_playlist.json. That Intent, wrapped in a PendingIntent, goes to the
                // cache download as its autoplay Intent, through the bound service or, when not
                // bound, through a DOWNLOAD Intent with AUTOPLAY set.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents that differ only in extras are
                            // matched as the same one, so distinct codes keep this one's extras
                            // from being reused.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            // Add parts for service to auto-load playlist
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",position);
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                            }
                            // Add manager prefix for loading in service
                            String managerPrefix = Radio266296_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio266296_PlaylistManager.createLoadIntent(this, "Radio266296_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (intent != null) {
                                // Download the track itself.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item1.uri, false, true, intent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", intent);
                                    this.startService(serviceIntent);
                                }

                                // Analytics.
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Add to cache queues the download with no autoplay, directly when the cache
                // service is bound and through a DOWNLOAD Intent otherwise; live streams and items
                // that cannot be downloaded are skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item1.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    // Normal play.
                    this.playTrack(position);

                    // Analytics.
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (and stop, below) act only when the row is the current track of the
                // playlist the service holds, and they turn autoplay off first.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlayingCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlayingCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Restart resets the player when the row is the current track, and in either case
                // sets the cached progress for the row's URI to 0 when the cache service is bound.
                // The list is redrawn only if something changed, that is, when the row was current
                // or the cache service is bound.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        boolean isPlayingCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlayingCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayer();
                            if (this.audioCacheService != null) {
                                // Reset the current track position.
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if (this.audioCacheService != null) {
                            // Reset the current track position.
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file directly when the cache service is bound, otherwise
                // through a DELETE Intent to the cache service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.removeCachedFile(item1.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item1.uri);
                                this.startService(serviceIntent);
                            }
                        }
                    }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores the dialog and refresh state, reads the autoplay
     * request and then gets a playlist. For expandable resource arrays the playlist manager loads
     * it; otherwise it is built at once from the arrays. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266296_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the radio control bar; an inflated id of -1 leaves the inflated
            // root with the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // These four views must exist in the inflated layout, because setOnClickListener is called
        // on each lookup without a null check.
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            this.findViewById(id).setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getAppId(this);
        }

        boolean fromRestore = false;
        // A restored info dialog or a fetch in progress (fromRestore) changes the maximum age sent
        // to the playlist manager below.
        if (savedInstanceState != null) {
            fromRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = fromRestore;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                fromRestore = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        boolean startFromNotification = false;
        if (startIntent != null) {
            // Only a fresh launch honours AutoPlayTrack; a recreated activity sets -1 and ignores
            // the extra.
            this.autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from a notification gives false, and so does any recreation with
        // saved state.
        this.autoPlayOnStart = savedInstanceState == null && startFromNotification == false;
        // While the manager is already loading, this instance waits for its broadcast, recomputes
        // the expandable flags on a fresh start and shows the refresh spinner if an expansion is
        // running.
        if (!Radio266296_PlaylistManager.isLoading(Radio266296.this)) {
            this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266296_track_types, R.array.Radio266296_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age for the saved playlist file sent to the manager: 86,400,000 ms,
                // which is 24 hours, on a normal start, and 0 when restoring the info dialog or a
                // fetch.
                long maxAgeMillis = !this.showingTrackInfo && !fromRestore ? 86400000L : 0L;

                Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.action.LOAD", (Uri) null, Radio266296.this, Radio266296_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266296_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                Radio266296.this.startService(intent);
            } else {
                // Non-expandable playlists are built at once from the resource arrays, with the
                // saved shuffle mode, repeat OFF and the class name as id, which is also the id
                // expandPlaylist uses.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio266296/radio_playlist_5";
                pe = pe.withResources(this, R.array.Radio266296_track_files, R.array.Radio266296_track_titles, R.array.Radio266296_track_descriptions, R.array.Radio266296_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = this.getClass().getName();
                this.playlist = pe.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266296_track_types, R.array.Radio266296_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio266296_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 requests the theme's toolbar color; onToolbarSwatchReady applies the swatch color
        // later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated once here and refilled by onPrepareDialog on every
     * show; closing it by OK or cancel clears showingTrackInfo so it is not restored. Dialog 3 is
     * an indeterminate progress dialog; cancelling it while a fetch runs stops the fetch and
     * removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Radio266296.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio266296.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio266296.this.trackInfoTask != null) {
                            Radio266296.this.trackInfoTask.cancel(true);
                            Radio266296.this.trackInfoTask = null;
                            Radio266296.this.pendingTrackInfoItem = null;
                            Radio266296.this.removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an action with a share icon when showShareAction is set, and keeps
     * the refresh item only when needRefreshAction is set. A spinner requested before the menu
     * existed (startProgressWhenReady) starts now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove the refresh menu item if no refresh action is needed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the row menu with the row position as each entry's id and the action as its group id;
     * the ringtone entry also needs a phone radio. Cache entries appear only for downloadable
     * items while the cache service is bound, and they are exclusive: remove when a cached file
     * exists, cancel while queued or downloading, otherwise download and add to cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable() && this.audioCacheService != null) {
                CacheItem.CacheState state = this.audioCacheService.getCacheItem(item.uri).state;
                if (this.audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }

        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        // Analytics.
        getAnalyticsEventName();
        Radio266296.this.getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio266296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the content banner again once ads load after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference; the
     * services were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true, except the shuffle items and the repeat items without a playlist,
     * which also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio266296.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // While the service has a track, its now-playing text is used unless it equals
                // no_track, and the current item's URI is appended. Example: text S and URI u give
                // listening_to applied to S, a space and u; text equal to no_track leaves only u.
                // Without a service track, the playlist's current item is used, and with nothing
                // at all just the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceText = this.audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{serviceText});
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelId)});
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(sendIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Refresh saves the scroll position before asking the manager to rebuild the playlist,
            // and the spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                // Analytics.
                getAnalyticsEventName();
                Radio266296.this.getActivityTitleForAnalytics();
                break;
            default:
                consumed = false;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list scroll position and the playback info each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Called before each show. For dialog 2, artist, album, year, metadata and description each
     * appear with their heading and divider only when non-empty, and the title falls back to
     * track_has_no_title. For dialog 3 it starts the fetch and chooses its source: stream metadata
     * for live items, the asset file for bundled items, or HTTP otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // The view is filled only while showingTrackInfo is set.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = this.trackTitle;
                        if (title == null || title.length() == 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }

                    // Artist
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setText(this.trackShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted so scrollTo runs after the new text has been laid out; before
                            // layout the ScrollView has no content height to scroll into.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio266296.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 is prepared on each show, so each show starts a new fetch for the
                // pending item; with no pending item an error toast is posted instead.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live item whose URI equals lastBadHtml, or is null, skips the fetch
                        // and is shown with empty metadata.
                        if (this.isNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio266296$15(this, item));
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        // Assets and HTTP items share one callback, a TrackInfoReceiver for this
                        // item; isAsset decides which task kind runs.
                        TrackInfoTask.Callback callback = new TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;

                            try {
                                String trackUri = item.uri;
                                // Asset URIs are relative to the playlist folder, or to this
                                // screen's folder when there is no playlist. Example: folder F and
                                // URI a.mp3 open F/a.mp3.
                                String assetFolder = this.playlist != null ? this.playlist.folder : "Radio266296/radio_playlist_5";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    trackUri = assetFolder + "/" + trackUri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(trackUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            this.trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorToast(this));
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type from setItemSoundWithPermission; when the first result is
     * 0 (granted), the remembered item gets sound type 1, 2 or 4. The pending request is cleared
     * afterwards in every case, including a denial or an unrelated request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundOfType(this.pendingPermissionItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundOfType(this.pendingPermissionItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundOfType(this.pendingPermissionItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItemId = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch item, the dialog's text, visibility
     * and scroll, the refresh flags, the expandable flag and the status line. The scroll offset is
     * read from the live dialog only while it shows; otherwise it is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START Intent unless it is bound or binding, binds the
     * cache service once, registers receivers for playback, ringtone and playlist-manager
     * broadcasts, and refreshes the now-playing display. The receivers are registered with
     * LocalBroadcastManager, so only broadcasts sent within this app reach them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first connection is still
        // pending; onStop unbinds in either state.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            // Set at bind time so a later onStart does not bind again before the connection
            // arrives.
            this.cacheBound = true;
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio266296.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters all three receivers and stops the blinking. Cached views
     * are dropped so they are looked up again, and hideRefreshAction also clears any deferred
     * spinner request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio266296_PlaylistManager.isSaving(Radio266296.this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch color other than -1 paints the control bar background; the app bar color then goes
     * to applyThemeColor, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appBarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout wrapper = (LinearLayout)this.findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(appBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            isCacheEnabled();
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the audio
     * service is playing, then redraws the list if any record changed. It reaches the activity
     * through radio, which must be set before execute. doInBackground runs off the main thread and
     * stops its loop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio266296 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean modified = false;
            // Go through the cache items and update the state of each one.
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                // With the disk-cache preference off, checkDiskCache short-circuits the file
                // check, so every available item is marked unavailable and every downloaded one
                // goes back to NONE.
                boolean checkDiskCache = CachePreferences.isCacheEnabled();
                // QUEUED items are enqueued again when auto-download is enabled.
                boolean removeTracks = CachePreferences.isAutoDownloadEnabled();
                boolean isPlayingPlayList = false;
                int size;
                int i;
                AudioItem item;
                if (this.radio.audioService != null) {
                    isPlayingPlayList = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    String uri;
                    // isCurrent counts only together with isPlayingPlayList, so the empty item
                    // used when another playlist plays never marks a row as current.
                    AudioItem current = isPlayingPlayList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    size = this.radio.playlist.size();

                    for (i = 0; i < size && !this.isCancelled(); ++i) {
                        item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            // Example: an item recorded as available whose file is gone is marked
                            // unavailable; one recorded DOWNLOADED but not available becomes
                            // available if its file exists, and otherwise goes back to NONE.
                            if (this.radio.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(checkDiskCache && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemAvailable(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkDiskCache && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                if (removeTracks && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlayingPlayList || !isCurrent)) {
                                    // This item is no longer playing, so mark it stopped.
                                    this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; when stopped, this step leaves it
                            // unchanged.
                            if (isPlayingPlayList && isCurrent) {
                                // This is the current playing track.
                                if (this.radio.audioService.isPlaying()) {
                                    this.radio.audioCacheService.setItemState(uri, this.radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and play states are left
                    // as they are.
                    size = this.radio.playlist.size();

                    for (i = 0; i < size && !this.isCancelled(); ++i) {
                        item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.radio.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(checkDiskCache && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemAvailable(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkDiskCache && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }

            return modified;
        }

        /**
         * Runs on the main thread and redraws the list only for a run that finished uncancelled
         * and changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed.booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Looks up the time label once and then reuses it; while the label does not exist the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (Radio266296.this.currentTimeView == null) {
            Radio266296.this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (Radio266296.this.currentTimeView != null) {
            Radio266296.this.currentTimeView.setText(text);
        }

    }

    /**
     * Moves the seek bar to the service position and shows that position as time, with 0:00 when
     * getPosition returns -1. It reposts itself after 1000 ms on the seek bar, or on the time
     * label when there is no seek bar, and stops reposting as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio266296.this.audioService != null) {
                if (Radio266296.this.seekBar == null) {
                    Radio266296.this.seekBar = (SeekBar) Radio266296.this.findViewById(R.id.seekbar);
                }
                if (Radio266296.this.seekBar != null) {
                    int position = Radio266296.this.audioService.getPosition();
                    if (position != -1) {
                        Radio266296.this.seekBar.setProgress(position);
                        String progress = TimeFormatter.format(position);
                        Radio266296.this.setCurrentTimeText(progress);
                    } else {
                        Radio266296.this.seekBar.setProgress(position);
                        Radio266296.this.setCurrentTimeText("0:00");
                    }

                    if (Radio266296.this.audioService.isPlaying()) {
                        Radio266296.this.seekBar.postDelayed(Radio266296.this.progressUpdater, 1000L);
                    }
                } else {
                    isRadio();
                    int position = Radio266296.this.audioService.getPosition();
                    if (position != -1) {
                        String progress = TimeFormatter.format(position);
                        Radio266296.this.setCurrentTimeText(progress);
                    } else {
                        Radio266296.this.setCurrentTimeText("0:00");
                    }

                    if (Radio266296.this.audioService.isPlaying()) {
                        Radio266296.this.currentTimeView.postDelayed(Radio266296.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Moves the playlist's current index, then asks the service to play that index with autoplay
     * off. The item comes from the adapter, so nothing is sent before the adapter exists or
     * without the service. If the service is not bound yet, the same Intent is used to bind it,
     * and onServiceConnected then refreshes the display.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Set to null so we update the title when the service comes back.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }

    }

    /**
     * Records the text as statusText even when the label is missing, so onSaveInstanceState keeps
     * it for the next instance.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (Radio266296.this.trackTitleView == null) {
            Radio266296.this.trackTitleView = (TextView)Radio266296.this.findViewById(R.id.track_title);
        }

        if (Radio266296.this.trackTitleView != null) {
            Radio266296.this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value throws IllegalArgumentException,
     * so callers must pass the sound type, not the menu type 3.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resourceId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist becomes this screen's playlist
     * with repeat OFF and the saved shuffle mode, takes the service's current position, is shown,
     * and is handed to the service when the service holds no playlist or the same one. NOT_LOADED
     * starts an expansion, and an expansion result or an ERROR_EXPANDING status stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or one that is the same as the old local playlist.
                boolean isPlayingPlaylist = Radio266296.this.audioService != null && (Radio266296.this.audioService.getPlaylist() == null || Radio266296.this.audioService.getPlaylist().isSameAs(Radio266296.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sortMode = Radio266296.this.getPlaylistMode();
                Playlist loaded = Radio266296_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio266296.this.playlist = loaded;
                    Radio266296.this.playlist.repeatMode = repeatMode;
                    Radio266296.this.playlist.shuffleMode = sortMode;
                    Radio266296.this.syncPlaylistFromService(Radio266296.this.playlist);
                    Radio266296.this.refreshPlaylistAdapter();
                    // Only the loaded path saves here; expandPlaylist already asks the manager to
                    // save after expanding.
                    Radio266296.this.savePlaylist();

                    if (isPlayingPlaylist) {
                        Radio266296.this.audioService.setPlaylist(Radio266296.this.playlist);
                        Radio266296.this.audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    Radio266296.this.updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead.
                Radio266296.this.expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = Radio266296.this.audioService != null && (Radio266296.this.audioService.getPlaylist() == null || Radio266296.this.audioService.getPlaylist().isSameAs(Radio266296.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sortMode = Radio266296.this.getPlaylistMode();
                Playlist loaded = Radio266296_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio266296.this.playlist = loaded;
                    Radio266296.this.playlist.repeatMode = repeatMode;
                    Radio266296.this.playlist.shuffleMode = sortMode;
                    Radio266296.this.syncPlaylistFromService(Radio266296.this.playlist);
                    Radio266296.this.refreshPlaylistAdapter();

                    if (isPlayingPlaylist) {
                        Radio266296.this.audioService.setPlaylist(Radio266296.this.playlist);
                        Radio266296.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Runs even when no playlist came back, so the spinner stops either way.
                Radio266296.this.hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = broadcastIntent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws for a name the PlaylistStatus enum does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio266296.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Updates the controls from playback broadcasts and ignores all of them unless the service
     * holds this screen's playlist. State changes set the title, buttons, blinking and progress
     * and redraw the rows; position changes move the seek bar and time; text changes set the
     * title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            final String action = broadcastIntent.getAction();
            if (!Radio266296.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = broadcastIntent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                broadcastIntent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so every STATE_CHANGED
                // broadcast must carry the STATE extra.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        if (Radio266296.this.audioService != null) {
                            Radio266296.this.setTrackTitle(Radio266296.this.audioService.getNowPlayingText());
                        }

                        Radio266296.this.updatePlayPauseButtons(true);
                        Radio266296.this.stopBlinking();
                        if (Radio266296.this.seekBar != null) {
                            Radio266296.this.seekBar.setProgress(0);
                        }

                        Radio266296.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it is null or already shows no_track.
                    case Stopped:
                        Radio266296.this.resetProgress();
                        Radio266296.this.updatePlayPauseButtons(false);
                        Radio266296.this.stopBlinking();
                        if (Radio266296.this.statusText != null && !Radio266296.this.statusText.equals(Radio266296.this.getString(R.string.no_track))) {
                            Radio266296.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPodcast();
                        isRadio();
                        Radio266296.this.updateNowPlayingUi();
                        Radio266296.this.updatePlayPauseButtons(true);
                        Radio266296.this.stopBlinking();
                        break;
                    // While paused the time label blinks until playback resumes or stops.
                    case Paused:
                        Radio266296.this.updatePlayPauseButtons(false);
                        Radio266296.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio266296.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio266296.this.seekBar == null) {
                    Radio266296.this.seekBar = (SeekBar) Radio266296.this.findViewById(R.id.seekbar);
                }
                if (Radio266296.this.seekBar != null) {
                    int position = broadcastIntent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    Radio266296.this.seekBar.setProgress(position);
                    String progress = TimeFormatter.format(position);
                    Radio266296.this.setCurrentTimeText(progress);
                } else {
                    isRadio();
                    int position = broadcastIntent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    String progress = TimeFormatter.format(position);
                    Radio266296.this.setCurrentTimeText(progress);
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsStreamTitle();
                // Empty text becomes no_track; otherwise text that arrives while the service is
                // stopped is blanked, unless the title is null or already shows no_track.
                String nowPlaying = broadcastIntent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio266296.this.getString(R.string.no_track);
                } else {
                    if (Radio266296.this.audioService != null && Radio266296.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio266296.this.statusText != null && !Radio266296.this.statusText.equals(Radio266296.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                Radio266296.this.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                final String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio266296.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Constant answers that mark this screen as radio rather than podcast.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsStreamTitle() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound and the name is non-empty and resolves to an
     * existing file under the cache service's path.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Before a new playlist replaces the old one, carries the service's current track over to it,
     * gives it the service's playback state and hands it to the service. The index is copied only
     * when the service's list is not equal to the old local one but is the same list as the new
     * one. A service list that is neither ends the method without a handover.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept only if it points at the item the service
                    // is playing; otherwise the playing item is looked up in the new list, first
                    // as an item and then by URI. Example: service index -1 while u plays, and the
                    // new list holds u at 5, so index 5 is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The timer is stopped and the label forced visible only once the time label has been looked
     * up.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist built without the resource arrays (folder, modes and id only) in the
     * manager's shared slot, then asks the manager to expand the track arrays and save the result
     * to Radio266296_playlist.json. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED action,
     * and the refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio266296_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio266296/radio_playlist_5";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = this.getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Radio266296_PlaylistManager.setLoadedPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266296_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266296_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266296_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266296_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266296_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Attaches the adapter on first use, or gives the existing adapter the current playlist, then
     * consumes any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio266296));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll is restored each time the adapter gets a playlist, so a reload returns to the
        // saved row.
        this.restoreListScroll();
        // Second place where autoplay is consumed, for when the playlist arrives after the service
        // connects. As in onServiceConnected, it plays only if the service is stopped, or paused
        // on another playlist, so a running or paused session of this playlist is not restarted.
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    return;
                }

                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    // Start playing the first track.
                    this.playTrack(0);
                }
            }

            // Only do this once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat choices, apart from the
     * activity's own preferences used for scroll state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", 0);
    }

    /**
     * Prefers the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL; valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode m = null;
        String savedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            m = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (m == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return m;
    }

    /**
     * Reads the row saved by saveListState from the activity's own preferences, with row 0 as
     * default.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index; commit writes synchronously on the calling thread.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever its state, so paused
     * and stopped also count.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 system settings need no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true for any phone type other than PHONE_TYPE_NONE, and also when the
     * TelephonyManager is missing.
     */
    private boolean isGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED means the storage is present with read and write access.
     */
    private final static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view, or, when the menu is not built yet, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed does not
     * start later.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track, it sets the title only
     * when the title view was dropped (after onStop or playTrack), shows the position and starts
     * the one-second updater while playing; without a track it shows 0:00. The buttons then follow
     * isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(positionText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager's shared slot and asks the manager to write it to
     * Radio266296_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266296.PlaylistManager.action.SAVE", (Uri) null, this, Radio266296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266296_playlist.json");
        Radio266296_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The local and service playlists may be the same object. The stored PLAYLIST_MODE is what
     * getPlaylistMode reads first on later starts, and a null or empty toast text stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Apply the mode to this playlist and to the service's playlist.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save the mode as a preference.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode through the service and on the local playlist and stores it under REPEAT_MODE;
     * in this class, loaded and built playlists still start with RepeatMode.OFF rather than the
     * stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // Save the mode as a preference.
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
}
