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

public class Radio246071 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Background colour from the toolbar swatch, kept so onToolbarSwatchReady can paint the music
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; nearly
     * every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true right after bindService in onStart, before the connection callback arrives, so
     * it means "bind requested"; onStop relies on it to decide whether unbindService is needed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation runs per started period.
     */
    private Radio246071.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo or restored from the saved state, then read by onPrepareDialog; a
     * null or empty string hides that section. showTrackInfo sets artist, album and year to empty
     * strings, so those sections stay hidden for info it produces.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null it is saved as "GettingTrackInfo", and
     * onCreate treats its presence as a restore of the track info flow.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewArtwork; volatile makes a write on any thread visible to
     * later reads on the UI thread. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the tracks come through the playlist manager (load, expand, save),
     * autoPlayPending asks for track 0 to be auto-played once, and retainingInstance is set when a
     * non-configuration instance is retained and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh spinner request made before the refresh menu item
     * existed; needRefreshAction keeps the refresh item in the options menu.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be shown; onPrepareDialog fills the view only
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be swapped for the service's own instance or for the playlist
     * manager's result, so code reads the field each time instead of caching it.
     */
    private Playlist playlist;

    private TrackInfoLoader pendingDialogTask;

    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * -1 marks it as not yet set; onCreate fills it from AppInfo.getAppId, and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Remember the pending action (1 ringtone, 2 notification, 3 alarm) and the row across the
     * permission dialog, the settings screen and the result callbacks; -1 means nothing is
     * pending, and each finishing path resets both fields.
     */
    private int pendingPermissionType = -1, pendingPermissionIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so a new message replaces the text of one Toast object instead of stacking new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Initial tint for the player controls until applyToolbarColors resolves one from the theme or
     * the swatch.
     */
    private int controlColor = -536870913;
    /**
     * Secondary control colour, derived in applyToolbarColors from the toolbar theme with
     * controlColor as fallback.
     */
    private int controlColorAlt = -536870913;

    /**
     * serviceBound is true from the connection callback until a disconnect or onStop;
     * serviceStarted means a bind has been requested, which stops onStart from binding twice
     * before the callback. The four *Allowed flags gate both the context menu entries and their
     * handlers, and titleBlinkVisible is the visibility the next blink step applies.
     */
    private boolean serviceBound = false, serviceStarted = false, ringtoneAllowed = true,
    notificationSoundAllowed = true, alarmSoundAllowed = true, shareAllowed = true,
    shareMenuShown = true, titleBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is read from the default display in onCreate. autoPlayTrackIndex holds the
     * "AutoPlayTrack" launch extra, with -1 meaning no explicit track.
     */
    private int displayRotation = -1, autoPlayTrackIndex = -1;

    /**
     * Once AudioService is bound, refreshes the controls, restarts blinking for a paused playlist,
     * reconciles this playlist with the service's one and runs any auto-play still pending from
     * launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef is read once; if get() returns null, the null checks below
            // skip the reconciliation.
            Radio246071.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio246071.this.serviceBound = true;
            Radio246071.this.updateNowPlayingState();
            // A paused service gives no further state broadcast, so the blinking time view has to
            // be restored here after recreation.
            if (Radio246071.this.audioService != null && Radio246071.this.isPlayingPlaylist()
                    && Radio246071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio246071.this.startBlinking();
            }
            // Three cases: the service holds a non-empty playlist that isSameAs ours, so ours is
            // replaced by the service's instance and both share one current index and state; it
            // holds a different non-empty playlist, which is left playing; or it holds none or an
            // empty one, so ours is pushed into it.
            if (Radio246071.this.playlist != null && Radio246071.this.audioService != null) {
                Playlist servicePlaylist = Radio246071.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio246071.this.playlist.isSameAs(servicePlaylist)) {
                        // After this assignment the screen and the service refer to one Playlist
                        // object, so index changes on either side are seen by both.
                        Radio246071.this.playlist = servicePlaylist;
                        Radio246071.this.audioService.playerType = 3;
                        Radio246071.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio246071.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter still points at the old object, so it is given the
                            // service's instance to draw the same current row.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio246071.this.audioService.setPlaylist(Radio246071.this.playlist);
                    Radio246071.this.audioService.playerType = 3;
                    Radio246071.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the default first-track
                // auto-play. Both flags are cleared so the auto-play happens only once. As in
                // refreshList, auto-play interrupts only a stopped service, or one paused on a
                // different playlist.
                boolean samePlaylist = Radio246071.this.playlist.isSameAs(Radio246071.this.audioService.getPlaylist());
                boolean mayAutoPlay = Radio246071.this.audioService.isStopped()
                        || Radio246071.this.audioService.isPaused() && !samePlaylist;
                if (Radio246071.this.autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        Radio246071.this.playTrack(Radio246071.this.autoPlayTrackIndex);
                    }
                    Radio246071.this.autoPlayTrackIndex = -1;
                    Radio246071.this.autoPlayPending = false;
                    // Returning here keeps the default first-track auto-play below from also
                    // firing for the same launch.
                    return;
                }
                if (Radio246071.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Radio246071.this.playTrack(0);
                    }
                    Radio246071.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio246071.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, points it at its cache file, asks it to load this screen's
     * cache data and starts CacheSyncTask. The task is created only after the field is set,
     * because doInBackground reads activity.audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio246071.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio246071.this.cacheServiceBound = true;
            Radio246071.this.audioCacheService.switchFile("audio_cache.dat");
            Radio246071.this.audioCacheService.requestLoad("Radio246071_cache.dat");
            Radio246071.this.cacheSyncTask = new CacheSyncTask();
            Radio246071.this.cacheSyncTask.activity = Radio246071.this;
            Radio246071.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio246071.this.cacheServiceBound = false;
            // pendingDialogTask is dropped together with the binding.
            Radio246071.this.pendingDialogTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio246071.this.currentTimeView != null) {
                // Alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the view's
                // layout space, so the controls around it do not shift on each tick.
                if (Radio246071.this.titleBlinkVisible) {
                    Radio246071.this.currentTimeView.setVisibility(0);
                } else {
                    Radio246071.this.currentTimeView.setVisibility(4);
                }
                Radio246071.this.titleBlinkVisible = !Radio246071.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text once, then posts itself again after 1000 ms for as long
     * as the service reports playing. The chain ends on the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio246071.this.audioService != null) {
                if (Radio246071.this.seekBar == null) {
                    Radio246071.this.seekBar = (SeekBar) Radio246071.this.findViewById(R.id.seekbar);
                }
                if (Radio246071.this.seekBar != null) {
                    int position = Radio246071.this.audioService.getPosition();
                    // A position of -1 shows as "0:00"; setProgress clamps the -1 to the bar's
                    // minimum of 0.
                    if (position != -1) {
                        Radio246071.this.seekBar.setProgress(position);
                        Radio246071.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio246071.this.seekBar.setProgress(position);
                        Radio246071.this.setCurrentTimeText("0:00");
                    }
                    if (Radio246071.this.audioService.isPlaying()) {
                        Radio246071.this.seekBar.postDelayed(Radio246071.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar in the layout only the time text is updated, and the next run
                // is posted through the time view.
                int position = Radio246071.this.audioService.getPosition();
                if (position != -1) {
                    Radio246071.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio246071.this.setCurrentTimeText("0:00");
                }
                if (Radio246071.this.audioService.isPlaying()) {
                    Radio246071.this.currentTimeView.postDelayed(Radio246071.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Picks the colour for the player controls and tints play, pause and stop with it, along with
     * the title and time text. A textColor of -1 means the swatch gave none, so the primary colour
     * of the toolbar theme is used; if that theme attribute does not resolve, controlColor keeps
     * its previous value.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                this.controlColor = textColor;
            }
        } else {
            this.controlColor = textColor;
        }

        // The secondary colour starts as a copy of controlColor and is overwritten only when the
        // toolbar theme resolves.
        this.controlColorAlt = this.controlColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.controlColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), this.controlColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with the tint.
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Builds the share or now-playing sentence from an item. Example: title "Jazz", artist "Ann",
     * album empty, year "1999", uri "s.mp3" gives "Jazz (Ann, 1999) s.mp3" inside the listening_to
     * string. With no title only the uri is used, and with neither the format receives an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present, and commas join whichever are present in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The title is non-empty at this point, so hasUri adds a single space and then the
                // uri after it.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Maps the ringtone type codes used by setAsRingtone to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                // Callers pass only 1, 2 or 4; any other value fails fast here instead of showing
                // a blank name in a toast.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's one, which can be
     * separate objects, then stores its enum name under "PLAYLIST_MODE". getPlaylistMode reads
     * that key back, so the choice outlives this activity.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sends the repeat mode to the service through setRepeatMode, mirrors it on this playlist and
     * stores its name under "REPEAT_MODE"; the toast shows only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Ends an info fetch and shows its result. The task and pending item are cleared at once, so a
     * state save made after this no longer records "GettingTrackInfo". The dialog work is posted
     * to the handler so it runs on the UI thread.
     */
    void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed first, the fields are filled
                    // before showDialog(2) because onPrepareDialog reads them, and
                    // showingTrackInfo must be true or onPrepareDialog leaves the view empty.
                    Radio246071.this.removeDialog(3);
                    Radio246071.this.showTrackInfo(item, info);
                    Radio246071.this.trackInfoScrollY = 0;
                    Radio246071.this.showingTrackInfo = true;
                    Radio246071.this.showDialog(2);
                    Radio246071.this.isNewArtwork(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the optional stream metadata. Example: item
     * title "Station" with song title "Tune" becomes "Station", a blank line, then "Tune". The
     * stream block has five lines: online or offline status, current and unique listeners, peak
     * listeners, max listeners and bitrate.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The metadata is compared by reference with the object ShoutcastInfo.empty() returns, so
        // only that exact instance counts as "no metadata".
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            shoutcastText = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Second step of the ringtone flow, run once writing system settings is allowed. It remembers
     * the action and row, then either assigns at once when WRITE_EXTERNAL_STORAGE is granted
     * (check result 0) or asks for it, optionally after a rationale dialog. Action 3 is mapped to
     * ringtone type 4, the alarm type.
     */
    private void requestRingtonePermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. Both buttons share this
                            // listener, so any other value is the negative button and clears the
                            // pending action.
                            case -1:
                                ActivityCompat.requestPermissions(Radio246071.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio246071.this.pendingPermissionType);
                                return;
                            default:
                                Radio246071.this.pendingPermissionType = -1;
                                Radio246071.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio246071.this.pendingPermissionType = -1;
                        Radio246071.this.pendingPermissionIndex = -1;
                    }
                });
            } else {
                // The action code doubles as the request code, so onRequestPermissionsResult can
                // tell which assignment to finish; the pending index stays set until then.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setAsRingtone(index, 1);
                    break;
                case 2:
                    this.setAsRingtone(index, 2);
                    break;
                case 3:
                    this.setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionIndex = -1;
        }

    }

    /**
     * First step of the ringtone flow when the app may not write system settings. Accepting opens
     * the system screen for this package with request code 50, and onActivityResult checks the
     * grant again before continuing to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        Radio246071.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio246071.this.pendingPermissionType = -1;
                        Radio246071.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio246071.this.pendingPermissionType = -1;
                Radio246071.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel, and dismissing the dialog any other way goes
     * to the cancel listener, so each exit reaches one of the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored. The toast is created lazily with empty text and
     * LENGTH_SHORT (0), then retexted for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Pause is shown only when the service is playing and holds this screen's playlist; in every
     * other case play is shown. GONE (8) lets the visible button take the shared space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's cached location exists on disk.
     */
    private boolean isCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * A null uri counts as not new. A live stream whose uri equals lastBadHtml skips the stream
     * info fetch and shows empty metadata instead.
     */
    private boolean isNewArtwork(String artUrl) {
        return artUrl != null && !artUrl.equals(this.lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different playlist it is left alone. If its playlist matches but differs in
     * content, the current index is carried over, and when the service's index does not point at
     * its current item, that item is looked up in the new playlist first by item and then by uri.
     * Example: service index -1, current item's uri found at row 6, so the new playlist's current
     * index becomes 6.
     */
    private void setCurrentPlaylistInService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a playlist, so the
                // rows draw the correct play or pause marker.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Besides stopping the timer, forces the time view back to VISIBLE so a stop during an
     * invisible blink phase does not leave the time hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Used on a stop: the seek bar goes back to 0 and the time text to "0:00", looking up the bar
     * lazily if it was dropped in onStop.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio246071_activity_title);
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
        // The parent screen class names come from a string array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is false for removed, shared or
     * read-only storage.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Final step of the ringtone flow. Checks run in order: storage mounted, playlist present,
     * valid index, not a live stream, and a telephony radio present when type 1 (ringtone) is
     * asked for. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type. Each failure shows a LENGTH_LONG (1) toast naming the reason.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), 1).show();
                    } else if (!this.isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), 1).show();
        }

    }

    /**
     * Before API 23 writing system settings is granted at install, so only newer devices need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available; PHONE_TYPE_NONE (0) means no telephony
     * radio, as on Wi-Fi-only tablets, and hides or refuses the ringtone action.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Looks the view up lazily, because onStop and playTrack may drop cached views and the
     * controls come from an inflated stub.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present and an action
     * is still pending, the flow continues to the storage permission step; otherwise the pending
     * action is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and sends its play action
     * with the current index, or 0 without a playlist. Pause and stop send service actions. Prev
     * and next go through the service only when it holds this playlist; otherwise they move this
     * playlist's cursor locally and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    // getCurrentIndex can be -1 when no track is selected; that value is passed on
                    // to the service unchanged.
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    radioEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist implies audioService is non-null, so the service action below
                // cannot run on a null reference.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toggle: anything other than SEQUENTIAL, including a mode read from
                // preferences, switches back to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF. Example: ONE_TRACK becomes ALL_TRACKS with the "repeating
                // all songs" toast.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Context menu items carry the list position as item id and the action as group id, as built
     * in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 is not a list position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog for id 3
        // starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 are ringtone, notification and alarm. Each goes through the write-settings
        // grant first when it is missing and then through the storage permission step.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the row's text through ACTION_SEND; a missing item or playlist shows a
                // toast and nothing is launched.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads the row and then plays it. The play intent carries the track
            // index, playlist id, playlist manager prefix, title and a PendingIntent that reloads
            // the saved playlist JSON, and is wrapped in a PendingIntent passed to the download.
            // The two PendingIntents use separate codes from RequestCodes.next(), because with
            // flags 0 a matching intent and request code would return an existing PendingIntent.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246071_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio246071_PlaylistManager.createLoadIntent(this, "Radio246071_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Calls the bound cache service directly; otherwise it sends a
                            // DOWNLOAD intent that carries the same autoplay PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            radioEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Group 12 queues the download without autoplay, again using the bound service when it
            // exists or a DOWNLOAD intent otherwise.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this group does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the row through playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                radioEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) apply only when the service holds this playlist and the row
            // is playable, so they never touch playback from another screen.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 resets the row's stored progress to 0. If this playlist is the one playing,
            // the player is reset as well. The rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayer();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 removes the cached file, directly through the bound service or with a
            // DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.removeCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the controls, list and saved state, then obtains a playlist. An expandable playlist
     * is requested from the playlist manager, which answers by broadcast; otherwise it is built at
     * once from resource arrays. applyToolbarColors runs last so the inflated controls exist when
     * they are tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio246071_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the ids it declares.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // These four views are used without a null check, so the radio_controls layout must
        // contain them.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            this.findViewById(id).setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppId(this);
        }

        // True when the track info dialog or its fetch is being restored; it sets the playlist
        // load's max age to 0 below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title is re-applied from saved state so it shows before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An explicit auto-play track is honoured only on a fresh launch; after recreation it
            // is -1 so the same track is not restarted.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play is requested only on a fresh launch that did not come from the
        // notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, this checks for resource tracks. If there are
        // some, a LOAD of the JSON file is requested and the result arrives in
        // PlaylistManagerReceiver; if not, the playlist is built directly and drawn at once.
        if (!Radio246071_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246071_track_types, R.array.Radio246071_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; while track info is shown or restored, 0 is sent
                // instead.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.action.LOAD", (Uri) null, this, Radio246071_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246071_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246071/radio_playlist_25";
                expander = expander.withResources(this, R.array.Radio246071_track_files, R.array.Radio246071_track_titles, R.array.Radio246071_track_descriptions, R.array.Radio246071_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, which keeps this screen's playlist apart from
                // those of other screens.
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // A load is already running, so the flags are recomputed only on a fresh start and the
            // spinner comes back if the manager is expanding.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246071_track_types, R.array.Radio246071_track_files);
            }

            if (Radio246071_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and clears showingTrackInfo on OK or
     * cancel, and 3 is an indeterminate progress dialog shown during a fetch. Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog provides the container.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio246071.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio246071.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the running task and removes
                        // the managed dialog, so the next showDialog(3) builds a fresh one.
                        if (Radio246071.this.trackInfoTask != null) {
                            Radio246071.this.trackInfoTask.cancel(true);
                            Radio246071.this.trackInfoTask = null;
                            Radio246071.this.pendingTrackInfoItem = null;
                            Radio246071.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS (2) keeps share in the toolbar rather than the overflow menu.
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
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
     * The share action prefers the service's now-playing text plus the current uri, falls back to
     * this playlist's current item, and finally to the app name. The shuffle items return false,
     * so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList restores it when
                // the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                radioEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index whenever the screen leaves the
        // foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, sets the title and then shows or hides five sections (artist, album, year,
     * stream metadata, description), each made of a heading, a divider line and a text view that
     * are VISIBLE (0) when their text is non-empty and GONE (8) otherwise. For dialog 3 it starts
     * the info fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; earlier, the scroll view has no height and cannot reach the
                            // saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio246071.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewArtwork(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Radio246071$15 streamCallback = new Radio246071$15(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A rejected stream skips the network and goes straight to postTrackInfo
                        // with empty metadata.
                        this.postTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Radio246071$16 infoCallback = new Radio246071$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String fileName = item.uri;
                            // Example: folder "Radio246071/radio_playlist_25" and uri "a.mp3" open
                            // "Radio246071/radio_playlist_25/a.mp3"; an empty folder opens the uri
                            // alone.
                            String folder = this.playlist != null ? this.playlist.folder : "Radio246071/radio_playlist_25";
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio246071$17(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(infoCallback);
                        this.trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio246071$18(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. An empty grantResults array means
     * the request was interrupted and is treated as refused. The pending action is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing, so a closed dialog keeps the last stored offset.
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

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with its START action and BIND_AUTO_CREATE (1), guarded by serviceStarted
     * so a bind still pending is not repeated, then binds the cache service the same way. Each
     * receiver is registered on the LocalBroadcastManager only when its field is null; onStop
     * nulls the fields, so each start pairs with one unregister.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", (Uri) null, this,
                    AudioCacheService.class), this.cacheServiceConnection, 1);
            this.cacheServiceBound = true;
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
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

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls in case the service reference kept from an earlier bind can
        // already answer.
        this.updateNowPlayingState();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless a save is already running,
     * cancels the cache sync, unbinds both services, unregisters the receivers and stops blinking.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio246071_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        // Dropping the cached title view also makes the next updateNowPlayingState rewrite the
        // title, because it sets the title only when this view is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A background of -1 means the swatch has none, and the controls keep their background; the
     * text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. The template playlist is handed over through the manager's
     * static setter before the intent is sent. The spinner stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio246071_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246071/radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio246071_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246071_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246071_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246071_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246071_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246071_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, then
     * restores the scroll position. Pending auto-play runs here only when the service is already
     * bound; otherwise the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio246071));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                // Returning here leaves autoPlayPending untouched; it is already false.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * Moves this playlist's cursor even when playback cannot start. Playback is requested only
     * when the adapter has an item at that index and the service is known. The title view is
     * dropped so updateNowPlayingState writes the new title, and if the binding was lost a new
     * bind lets the connection callback refresh the UI.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }

            this.updateNowPlayingState();
        }

    }

    /**
     * Reads "listIndex" from this activity's private preferences (mode 0), defaulting to the top
     * row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first completely visible row, with NO_POSITION (-1) stored as 0, together with
     * the playlist's player state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * A named preferences file shared by any code that opens the same name, separate from the
     * activity-private store that getPreferences uses.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", 0);
    }

    /**
     * A stored mode wins. Enum valueOf throws IllegalArgumentException for a stored name it does
     * not know. Without a stored value it falls back to this playlist, then to the service, then
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Gate for most UI updates: true only when the service is known and holds a playlist that
     * isSameAs this one.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent, so
     * the service finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.action.SAVE", (Uri) null, this, Radio246071_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246071_playlist.json");
        Radio246071_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Returns "radio_event".
     */
    private static String radioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Without a menu item yet, the request is stored in startProgressWhenReady and
     * onCreateOptionsMenu expands the item once it exists.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It sets the title when the cached title view
     * is null, shows the position, starts the once-per-second updater while playing and sets play
     * or pause.
     */
    private void updateNowPlayingState() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        radioEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and ringtone only
     * on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable() && this.audioCacheService != null) {
                // Cache entries: a cached file offers removal (19), a queued or downloading item
                // offers cancel (13), and anything else offers download-and-play (11) and
                // add-to-cache (12).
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app867202.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen: loaded and expanded playlists replace
     * the current one, a failed load starts an expansion from resources, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true unless the service is missing or holds a different
                // non-null playlist. Example: the service is playing another screen's playlist, so
                // it keeps it and only this screen is updated.
                if (Radio246071.this.audioService == null
                        || Radio246071.this.audioService.getPlaylist() != null && !Radio246071.this.audioService.getPlaylist().isSameAs(Radio246071.this.playlist)) {
                    updateService = false;
                }

                // Repeat is reset to OFF and shuffle comes from preferences, so the loaded file's
                // own modes are not used.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio246071.this.getPlaylistMode();
                Playlist loaded = Radio246071_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio246071.this.playlist = loaded;
                    Radio246071.this.playlist.repeatMode = repeatMode;
                    Radio246071.this.playlist.shuffleMode = shuffleMode;
                    // The service handoff runs before refreshList, so auto-play in refreshList
                    // compares against the updated service playlist. The loaded playlist is then
                    // saved back to the JSON file.
                    Radio246071.this.setCurrentPlaylistInService(Radio246071.this.playlist);
                    Radio246071.this.refreshList();
                    Radio246071.this.savePlaylist();
                    if (updateService) {
                        Radio246071.this.audioService.setPlaylist(Radio246071.this.playlist);
                        Radio246071.this.audioService.playerType = 3;
                    }

                    Radio246071.this.updateNowPlayingState();
                    if (Radio246071.this.audioService != null && Radio246071.this.isPlayingPlaylist()
                            && Radio246071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio246071.this.startBlinking();
                    }
                }
                return;
            }

            // A load that found no usable file falls back to building the playlist from resources.
            if ("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio246071.this.expandPlaylist();
                return;
            }

            // Same handoff as a load, without the save here, because expandPlaylist already asked
            // the manager to save after expanding.
            if ("com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio246071.this.audioService == null
                        || Radio246071.this.audioService.getPlaylist() != null && !Radio246071.this.audioService.getPlaylist().isSameAs(Radio246071.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio246071.this.getPlaylistMode();
                Playlist expanded = Radio246071_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio246071.this.playlist = expanded;
                    Radio246071.this.playlist.repeatMode = repeatMode;
                    Radio246071.this.playlist.shuffleMode = shuffleMode;
                    Radio246071.this.setCurrentPlaylistInService(Radio246071.this.playlist);
                    Radio246071.this.refreshList();
                    if (updateService) {
                        Radio246071.this.audioService.setPlaylist(Radio246071.this.playlist);
                        Radio246071.this.audioService.playerType = 3;
                    }
                }

                Radio246071.this.stopRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED needs no action. For ERROR, only an ERROR_EXPANDING status stops the
            // spinner; PlaylistStatus.valueOf throws on a status name it does not know.
            if (!"com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app867202.Radio246071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio246071.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control updates. Broadcasts are ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio246071.this.isPlayingPlaylist()) {
                return;
            }

            // Preparing shows the new title and the pause button with the time reset. Stopped
            // resets the bar and clears the title unless it already reads no_track. Playing
            // refreshes everything. Paused shows play and starts blinking. Afterwards the rows are
            // redrawn so their state markers follow.
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio246071.this.audioService != null) {
                            Radio246071.this.setTrackTitle(Radio246071.this.audioService.getNowPlayingText());
                        }

                        Radio246071.this.updatePlayPauseButtons(true);
                        Radio246071.this.stopBlinking();
                        if (Radio246071.this.seekBar != null) {
                            Radio246071.this.seekBar.setProgress(0);
                        }

                        Radio246071.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio246071.this.resetSeekBar();
                        Radio246071.this.updatePlayPauseButtons(false);
                        Radio246071.this.stopBlinking();
                        if (Radio246071.this.statusText != null && !Radio246071.this.statusText.equals(Radio246071.this.getString(R.string.no_track))) {
                            Radio246071.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio246071.this.updateNowPlayingState();
                        Radio246071.this.updatePlayPauseButtons(true);
                        Radio246071.this.stopBlinking();
                        break;
                    case Paused:
                        Radio246071.this.updatePlayPauseButtons(false);
                        Radio246071.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio246071.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The broadcast carries the position, so the service is not queried; without a seek
            // bar only the time text changes.
            if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio246071.this.seekBar == null) {
                    Radio246071.this.seekBar = (SeekBar) Radio246071.this.findViewById(R.id.seekbar);
                }

                if (Radio246071.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    Radio246071.this.seekBar.setProgress(position);
                    Radio246071.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                Radio246071.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            // Empty text shows no_track. Non-empty text arriving while the service is stopped
            // blanks the title, unless it already reads no_track.
            if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio246071.this.audioService != null && Radio246071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio246071.this.statusText != null
                            && !Radio246071.this.statusText.equals(Radio246071.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio246071.this.getString(R.string.no_track);
                }

                Radio246071.this.setTrackTitle(text);
                return;
            }

            // An ERROR broadcast with a message replaces the title with that message;
            // TRACK_CHANGED is not acted on here.
            if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio246071.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Reconciles cache flags with the files on disk and with playback, off the UI thread. It reads
     * the activity's fields from the background thread and changes cache state only through
     * AudioCacheService calls. The Boolean result tells onPostExecute whether the rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio246071 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is reconciled until both this playlist and the cache service exist; the
            // result is then false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // For a playlist other than the one playing, AudioItem.empty() stands in for
                    // the current item.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Availability follows the file: an available item whose file is
                            // missing, or whose cache is disabled, becomes unavailable. A
                            // downloaded item that is not yet available becomes available if its
                            // file exists, and goes back to NONE otherwise.
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // enqueued again. A PLAYING or STREAMING marker left on an item
                                // that is not the one playing becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item that is playing gets STREAMING or PLAYING, or PAUSED when
                            // paused; in any other service state it is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only availability is reconciled, and items needing no
                    // change are skipped by continue.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancelled tasks and unchanged results do not redraw the list.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
