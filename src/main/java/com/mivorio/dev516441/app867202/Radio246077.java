/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and sends them commands as intents. The
 * playlist either comes from the Radio246077_PlaylistManager service, whose LOAD, EXPAND and SAVE
 * results come back as local broadcasts to PlaylistManagerReceiver, or is built directly from
 * resource arrays. AudioServiceReceiver follows playback state, position and title, but only while
 * the service plays this screen's playlist. The context menu can set a track as a ringtone,
 * notification or alarm sound, share it, show track info through two managed dialogs, or manage
 * its cached download. Services are bound and receivers registered in onStart and released in
 * onStop. CacheSyncTask reconciles cache states with the files on disk each time the cache service
 * connects.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons and, passed three times to PlaylistAdapter,
 * as its row click and context menu listener.
 */
public class Radio246077 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: trackInfoDialogId
     * shows a finished result, and getTrackInfoDialogId is the progress dialog whose preparation
     * starts the info lookup.
     */
    private static final int trackInfoDialogId = 2;
    private static final int getTrackInfoDialogId = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ReachabilityChecker themeHelper = new MivorioActivity.ReachabilityChecker();

    /**
     * The trackInfo fields stage the content of the result dialog: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection.onServiceConnected; while null, cache actions fall back to intents
     * sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; set by context menu group 6, cleared when the result is
     * shown or the lookup is cancelled, and saved so a recreated activity can start the lookup
     * again.
     */
    AudioItem gettingTrackItem;
    /**
     * Lookup currently running; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by differsFromLastBad; when equal, the live-stream lookup is
     * skipped and empty info is shown. Declared volatile, so a write on one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True while the result dialog should be open; its OK button and cancel clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * cacheBound is set as soon as bindService is called, not only on connection, so onStop
     * unbinds even if the connection never arrived.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * Set when bindService is called for the audio service; it stops onStart from binding twice
     * before the connection arrives and lets onStop unbind in that window.
     */
    private boolean serviceBindRequested;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private PendingTaskHolder cacheLoader;
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * permissionRequestCode and pendingTrackIndex hold a sound request across permission prompts.
     * The code is 1 for ringtone, 2 for notification or 3 for alarm; -1 in either field means
     * nothing is pending, and every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the service and playlist are both ready.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved in
     * onSaveInstanceState and shown again in onCreate.
     */
    private String statusText;

    /**
     * These flags decide which context menu entries exist and whether the chosen action runs; each
     * starts true.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Set when the resource arrays hold tracks the playlist manager can expand. It chooses between
     * loading through the manager and building directly, and it gates the save in onStop and the
     * ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private int swatchColor;
    /**
     * Default tint until applyToolbarColor replaces it with the toolbar theme colour or a palette
     * colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorAlt = 0xDFFFFFFF;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when showTrackInfo is called from another thread.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null only while the options menu holds a refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a refresh animation asked for before the menu existed, and
     * onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the menu. Both
     * are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * -1 means unset; onCreate fills it from AppInfo.getAppId, and the share paths pass it to
     * AppInfo.getAppName.
     */
    int defaultArtResId = -1;
    private boolean shareMenuAllowed = true;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /*
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the time view and then flips it, so ticks alternate
        // between visible and invisible. Callers that stop the blinker set the view visible again
        // so it is not left hidden.
        @Override
        public void run() {
            // Nothing happens before the time view has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the loop ends here and does not reschedule itself.
            if (audioService == null) {
                return;
            }
            // The seek bar is looked up again on demand because onStop clears the cached
            // reference.
            if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                int millisecs = audioService.getPosition();
                // A position of -1 means there is none yet, so the label shows 0:00 in place of a
                // formatted time.
                if (millisecs != -1) {
                    seekBar.setProgress(millisecs);
                    setCurrentTime(TimeFormatter.format(millisecs));
                } else {
                    seekBar.setProgress(millisecs);
                    setCurrentTime("0:00");
                }
                // The loop reschedules itself only while playing, so it ends by itself on pause or
                // stop. A later Playing broadcast calls updateNowPlaying, which posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            // When the layout has no seek bar, only the time label is updated, and the repeat is
            // posted on the label view.
            int millisecs = audioService.getPosition();
            if (millisecs != -1) {
                setCurrentTime(TimeFormatter.format(millisecs));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /*
     * Track to play when the activity starts, passed as the "AutoPlayTrack" extra.
     */
    private int pendingAutoPlayTrack = -1;

    /*
     * AudioService connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            /*
             * Activity and service are in the same process, so the binder
             * holds a reference to the service itself.
             */
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updateNowPlaying so the UI reflects the new connection; the playlist
            // merge below needs audioService to be non-null.
            serviceBound = true;
            updateNowPlaying();
            // Starts the time blinking again when the service is already paused on this playlist,
            // for example after the activity returns from the background.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            /*
             * Sync up playlist with audio service state.
             */
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // When the service has no playlist, it is given this screen's playlist, tagged
                // with player type 3 (the value this activity sends on every hand-over), and told
                // not to autoplay.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both are cleared
                // after one play, so a later reconnect, for example after onStop and onStart, does
                // not start playback again. As in refreshList, playback starts only if stopped, or
                // if paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // For example, launched with AutoPlayTrack 4 while the service is stopped: track 4
                // starts and both requests are cleared, so a reconnect after onStop and onStart
                // plays nothing.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /*
     * AudioCacheService connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is switched before the load request; then the sync task reconciles
            // the cache state with the playlist in the background.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio246077_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio246077.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * From API 23, changing system sounds needs the WRITE_SETTINGS special grant; earlier versions
     * need no grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a device without
     * telephony, returns false, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage must be mounted for a track to be set as a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * Lowercases "Radio" and adds the suffix, giving "radio_event".
     */
    private static String getEventName() {
        String event = "Radio";
        return event.toLowerCase() + "_event";
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's playlist.
     * Service broadcasts and the play/pause button state are taken into account only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to expand the resource tracks and save the result. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio246077_PlaylistManager.class);
        // The base playlist uses the same folder, id, shuffle and repeat settings as the direct
        // build in onCreate, so isSameAs compares it equal to the loaded one.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246077/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist basePlaylist = expander.build();
        // The base playlist goes into the manager's static slot before the service is started; the
        // receiver later reads the result from the same slot.
        Radio246077_PlaylistManager.setCurrentPlaylist(basePlaylist);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio246077_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio246077_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio246077_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio246077_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246077_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void setAsRingtone(int trackIndex, int soundType) {
        // The checks run in order, and each failure shows a long toast and returns: storage
        // mounted, playlist present, valid index, not a live stream, and for ringtones a
        // telephony-capable device.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An invalid index leaves audioItem null, which is reported the same way as a missing
        // item.
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is handed to SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type; its broadcasts come back to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // The shuffle and repeat choices live in a named preference file, separate from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The mode goes to this screen's playlist and to the service's playlist, since they can be
        // different objects. The name is then stored for getShuffleMode, with commit writing
        // synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the repeat mode through setRepeatMode and the local playlist through
        // its field; the mode name is then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Attaches the playlist to the adapter, creating the adapter on first use, restores the scroll
     * position, and then handles pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246077);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service or playlist, the autoplay requests stay set, so onServiceConnected can
        // act on them later.
        if (playlist == null || audioService == null) {
            return;
        }
        // For example, AutoPlayTrack 2 while the service is paused on a different playlist: track
        // 2 starts. Paused on this same playlist, nothing starts, and the request is still
        // cleared.
        if (pendingAutoPlayTrack >= 0) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(audioPlaylist);
            /*
             * Play if stopped, or if paused on another playlist.
             */
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(audioPlaylist);
            /*
             * Play if stopped, or if paused on another playlist.
             */
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // With no request pending, autoPlayOnStart is left untouched.
            return;
        }
        autoPlayOnStart = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // A saved choice wins. Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the
        // stored text is not a constant name.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Without a saved choice, the order is the local playlist, then the service, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; a missing entry scrolls to position 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, so reopening shows that row at the top.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        /*
         * Fall back to the top of the list.
         */
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisiblePosition);
        // The playback state name and current index are stored with the scroll position when a
        // playlist exists.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void setCurrentTime(String text) {
        // The view is looked up on first use because the controls come from a ViewStub inflated in
        // onCreate.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check so the text survives even if the view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes the controls from the service, but only when it plays this playlist.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }
        if (isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached title view is null. playTrack and
                // onStop null it, so this runs right after a track change or a restart.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int millisecs = audioService.getPosition();
                if (millisecs != -1) {
                    setCurrentTime(TimeFormatter.format(millisecs));
                } else {
                    setCurrentTime("0:00");
                }
                // The progress loop is started only while playing; repeated calls can post it more
                // than once.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            // updatePlayPauseButtons checks isPlayingPlaylist again, so the pause button shows
            // only for this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress indicator. Without a menu
        // yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared in both cases so a later onCreateOptionsMenu does not restart the
        // animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The track and sound type are stored before the dialog so they survive the trip to the system
     * settings screen.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the write-settings page for this package with request code 50;
                        // onActivityResult picks the result up and retries through trySetAsSound.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A refusal or any other button clears the pending request.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onDialogButton,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onDialogButton)
                .setNegativeButton(android.R.string.cancel, onDialogButton)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Runs only after the write-settings check has passed. It stores the request, then either asks
     * for storage permission or acts at once.
     */
    private void trySetAsSound(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app explains first and only asks on OK;
            // otherwise it asks directly. The answer comes back in onRequestPermissionsResult with
            // the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio246077.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With permission already granted, request codes 1, 2 and 3 map to ringtone,
            // notification and alarm, matching the context menu group ids. The pending fields are
            // then cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Can be called from lookup callbacks off the main thread, so all dialog work is posted to the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        /*
         * Clear the pending request before the result is shown.
         */
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one and runs a new lookup in onPrepareDialog.
                    removeDialog(getTrackInfoDialogId);
                    String info_string = "";
                    // No info, or the value compared by reference with ShoutcastInfo.empty(),
                    // gives just the item title and no station summary.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item title "Station A" and song "Song B" give "Station A",
                        // a blank line, then "Song B".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        info_string = getString(R.string.metadata_status_online);
                        // An online value of 0 switches the status to offline; the listener counts
                        // and bitrate follow on separate lines.
                        if (info.online == 0) {
                            info_string = getString(R.string.metadata_status_offline);
                        }
                        info_string += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = info_string;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top; only a restored dialog keeps its
                    // old scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(trackInfoDialogId);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected in it where the two playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both checks are needed; with no service or no new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Playlist.prepare is called before the playlists are compared.
                Playlist.prepare();
                // Compares the service's playlist with the playlist field, which callers have
                // already set to newPlaylist. If they are equal, only the playback state is
                // copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service playing a playlist with a different identity keeps it; this screen
                    // does not take it over.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = audioPlaylist.getCurrentIndex();
                    // Keeps the service's index when the item there is still the service's current
                    // item. Otherwise the item is searched for in the new playlist, first by item
                    // and then by URI. For example, a current track at index 3 in the old copy and
                    // index 5 in the new one selects 5.
                    if (newIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioCurrentTrack = audioService.getCurrentItem();
                        if (audioCurrentTrack != null) {
                            newIndex = newPlaylist.indexOf(audioCurrentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioCurrentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The new playlist is handed over even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * The manager's result is read from the static
     * Radio246077_PlaylistManager.getCurrentPlaylist(), not from the intent. The repeat mode is
     * set to the saved one on every load.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced: false with no service or when the
                // service plays another playlist, true when the service has no playlist yet.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio246077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first, then the list is refreshed
                    // (which may autoplay), then the playlist is written back to file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was playing the old copy of this playlist, it is given the
                    // new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Brings the controls up to date with the new playlist, and restarts the
                    // blinking if it is paused.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the resource tracks are expanded and
                // saved.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving here, since expandPlaylist asked
                // the manager to save after expanding. The refresh animation stops even when no
                // playlist is available.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio246077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status_string = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    // PlaylistStatus.valueOf throws on a name it does not know; only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so playback of
            // another playlist does not change this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String state_string = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
                switch (state) {
                    case Stopped:
                        // Stopped resets the bar and time and shows the play button. The blinker
                        // is stopped and the time forced visible, since a blink may have left it
                        // hidden.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user can interrupt
                        // buffering.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the title and time and starts the progress loop
                        // through updateNowPlaying.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the last time and blinks it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                int seekValue = 0;
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // SEEK_POSITION is in milliseconds, defaulting to 0; without a seek bar only
                    // the label changes.
                    seekValue = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    setCurrentTime(TimeFormatter.format(seekValue));
                } else {
                    seekValue = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekValue));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, new text is blanked
                // unless the title already reads no track, so the old title does not reappear.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; with no message the title stays as
                // it is.
                String status = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Points the local playlist at the track and reads the item from the adapter. Nothing is sent
     * unless the adapter has that item and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // The service gets the playlist, player type 3 and no autoplay, and then a play intent
            // with the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updateNowPlaying fetch the new title.
            trackTitleView = null;
            // When the connection is not established yet, a bind with the play intent is requested
            // and the UI is refreshed on connection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot and then the SAVE intent names the file.
     * Used after a load and in onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.action.SAVE", null,
                this, Radio246077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246077_playlist.json");
        Radio246077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean action_playing = false;
        if (isPlaying && isPlayingPlaylist()) {
            action_playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (action_playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (action_playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // getEventName and getActivityTitleForAnalytics are also called after other playback
        // starts.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry needs an item; the sound and share entries are added even without
                // one and report the missing item when chosen.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, since setAsRingtone refuses it
            // otherwise.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries need a downloadable item and a bound cache service. A cached file
            // offers removal, a queued or downloading item offers cancel, and anything else offers
            // download and play plus add to cache.
            if (audioItem != null && audioItem.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getCacheItem(audioItem.uri).state;
                if (cacheService.hasCachedFile(audioItem.uri)) {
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
     * Trims the inflated menu to the share and refresh items this screen supports.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon, or removed when sharing is off.
        if (shareMenuAllowed) {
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

        // The refresh item is kept only while needRefreshAction is set; a pending animation
        // request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isReal tells whether this method handled the item; false passes it on to the base class.
        boolean isReal = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat choices apply only when a playlist exists; otherwise the base class gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isReal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isReal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isReal = false;
                }
                break;
            // Shuffle is applied here and isReal is then set false, so the base class sees the
            // item too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isReal = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isReal = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The share body is built from the service's now-playing text and URI. For example,
            // text "Song B" with URI "u" gives the listening_to string for "Song B", then a space
            // and "u".
            case R.id.share: {
                String body = "";
                String title;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUri()) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body = body + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no text at all, the app name stands in.
                if (body.length() == 0) {
                    String appText = AppInfo.getAppName(this, defaultArtResId);
                    body = getString(R.string.listening_to, appText);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;
            }
            default:
                isReal = false;
                break;
        }
        return isReal || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track row set in onCreateContextMenu; -1 goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1: // set as ringtone
                // Each sound type first needs the write-settings grant and then storage
                // permission, handled in trySetAsSound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        trySetAsSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        trySetAsSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        trySetAsSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String body = buildNowPlayingText(audioItem);
                            if (body.length() == 0) {
                                String appText = AppInfo.getAppName(this, defaultArtResId);
                                body = getString(R.string.listening_to, appText);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // showDialog triggers onPrepareDialog, which starts the lookup for gettingTrackItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(getTrackInfoDialogId);
                    }
                }
                break;
            // Download and play: the cache service fires a PendingIntent to AudioService's play
            // action once the download finishes.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next(),
                        // because PendingIntents whose intents match and share a code would be the
                        // same one, and the extras of the first would be reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio246077_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                        }
                        // A second PendingIntent, for reloading the playlist file, travels with
                        // the play intent.
                        Intent loadIntent = Radio246077_PlaylistManager.createLoadIntent(this,
                                "Radio246077_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break; }
            // Queues a plain download with no autoplay, either directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // reset download progress
                // On the current track of the service's playlist, the player is reset as well as
                // the cache progress; on other rows only the progress is zeroed. The list is
                // redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
            // The cached file is removed directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play gives the service this playlist and starts the playlist's current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, persists the choice and shows a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no
            // playlist it starts from OFF.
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

    /**
     * Builds the share text. For example, title "T", artist "A", no album, year "1999" and URI "u"
     * give "T (A, 1999) u" inside the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        // A null item gives the listening_to string with empty text.
        if (audioItem == null) {
            return getString(R.string.listening_to, nowPlayingText);
        }
        String title = audioItem.title;
        // Without a title, only the URI is used, if there is one.
        if (title == null || title.length() <= 0) {
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
            return getString(R.string.listening_to, nowPlayingText);
        }
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (artist != null && artist.length() > 0) {
            hasArtist = true;
        }
        if (album != null && album.length() > 0) {
            hasAlbum = true;
        }
        if (year != null && year.length() > 0) {
            hasYear = true;
        }
        // Present parts are joined with ", " inside parentheses after the title; with none of
        // them, the title stands alone.
        if (hasArtist || hasAlbum || hasYear) {
            nowPlayingText = title + " (";
            if (hasArtist) {
                nowPlayingText = nowPlayingText + artist;
                if (hasAlbum) {
                    nowPlayingText = nowPlayingText + ", " + album;
                }
                if (hasYear) {
                    nowPlayingText = nowPlayingText + ", " + year;
                }
            } else if (hasAlbum) {
                nowPlayingText += album;
                if (hasYear) {
                    nowPlayingText = nowPlayingText + ", " + year;
                }
            } else if (hasYear) {
                nowPlayingText = nowPlayingText + year;
            }
            nowPlayingText = nowPlayingText + ")";
        } else {
            nowPlayingText = title;
        }
        // The URI is appended, after a space, whenever the item has one.
        boolean shareUrl = audioItem.hasUri();
        if (shareUrl) {
            if (nowPlayingText.length() > 0) {
                nowPlayingText = nowPlayingText + " ";
            }
            nowPlayingText = nowPlayingText + audioItem.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio246077_activity_title);

        // The controls layout is inflated into the ViewStub; setInflatedId(-1) lets the inflated
        // root keep its own id, and a null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View body = viewStub.inflate();
            if (body == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // These four views must exist in the layout; their listeners are set without a null check.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        // The RecyclerView must exist; it is configured before any refreshList call.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtResId == -1) {
            defaultArtResId = AppInfo.getAppId(this);
        }

        boolean restoredTrackInfoDialog = false;
        boolean fromNotification = false;
        // Restores the dialog staging, title and menu flags. A saved gettingTrackItem also counts
        // as a dialog being restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoredTrackInfoDialog = true;
            }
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
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, so a rotation does not replay it.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle: an expandable playlist is loaded from the saved file, and any
        // other playlist is built at once from the resource arrays and shown.
        if (!Radio246077_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246077_track_types,
                    R.array.Radio246077_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be 86,400,000 ms old, which is 24 hours; while a track info
                // dialog is being restored, 0 is passed as the age.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !restoredTrackInfoDialog) {
                    maxAgeMillis = 86400000L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.action.LOAD",
                        null, this, Radio246077_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                        "Radio246077_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio246077/radio_playlist_28";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio246077_track_files,
                        R.array.Radio246077_track_titles,
                        R.array.Radio246077_track_descriptions,
                        R.array.Radio246077_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                Playlist basePlaylist = tracksExpander.build();
                playlist = basePlaylist;
                refreshList();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist. The flags are
            // computed only on a fresh start because restored ones are already set, and the
            // animation resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Radio246077_track_types,
                        R.array.Radio246077_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio246077_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor use the colours of the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set right after the bind request so onStop unbinds even before the connection
            // arrives.
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarStatusRgb) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarStatusRgb);
    }

    private void applyToolbarColor(int toolbarStatusRgb) {
        // -1 means the primary colour of the toolbar theme, if the attribute resolves; any other
        // value is used as the colour.
        if (toolbarStatusRgb == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            themeColor = toolbarStatusRgb;
        }

        themeColorAlt = themeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text get
        // the same colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case trackInfoDialogId:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo stops the dialog from being restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case getTrackInfoDialogId:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request creates and prepares a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(getTrackInfoDialogId);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case trackInfoDialogId:
                // Each section's heading, divider and text are shown only when its value is
                // non-empty and hidden otherwise. A missing title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        trackTitleView.setText(titleText);
                    }
                    final View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; otherwise scrollTo
                                // would act before the text has a height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case getTrackInfoDialogId:
                // Every time the progress dialog is prepared, a lookup starts for
                // gettingTrackItem.
                if (gettingTrackItem != null) {
                    if (gettingTrackItem.type.isLiveStream()) {
                        // Live streams get a StreamInfoTask unless their URL equals lastBadHtml,
                        // in which case empty info is shown at once.
                        if (differsFromLastBad(gettingTrackItem.uri)) {
                            final AudioItem item = gettingTrackItem;
                            AudioItemLoadListener listener =
                                    new AudioItemLoadListener(this, item);
                            StreamInfoTask newTrackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = newTrackInfoTask;
                            newTrackInfoTask.execute(gettingTrackItem.uri);
                        } else {
                            showTrackInfo(gettingTrackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        AudioItem item = gettingTrackItem;
                        Radio246077_TrackInfoLoadCallback callback =
                                new Radio246077_TrackInfoLoadCallback(this, item);
                        // Non-stream items are read from app assets or over HTTP, and both report
                        // to Radio246077_TrackInfoLoadCallback.
                        if (item.isAsset()) {
                            AssetInfoTask newTrackInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = newTrackInfoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "tracks" and url "a.mp3" open "tracks/a.mp3", while a
                                // null or empty folder opens "a.mp3". Before the playlist has
                                // loaded, the folder the playlist is built with is used.
                                String folder = playlist != null ? playlist.folder
                                        : "Radio246077/radio_playlist_28";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                newTrackInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoReadyRunnable(
                                            this, item));
                                }
                            }
                        } else {
                            HttpInfoTask newTrackInfoTask = new HttpInfoTask(callback);
                            trackInfoTask = newTrackInfoTask;
                            newTrackInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio246077_TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answers through the shared static checker with the key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored every time the screen pauses.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio246077_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds when bound or when a bind is still pending, so a request made in onStart is
        // always released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The blinker stops and the cached views are dropped so the next start looks them up
        // again.
        if (blinker != null) {
            blinker.stop();
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so late results do not
        // act on this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view because trackInfoScrollY is
        // otherwise set only on restore and when a new result is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If the grant now exists and a request
        // is pending, it goes on to the storage permission step; otherwise the request is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        trySetAsSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm, and act on the stored track only
        // when the first permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any answer, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A null URL returns false. For example, with lastBadHtml "x", "y" returns true and "x"
     * returns false.
     */
    private boolean differsFromLastBad(String currentUrl) {
        boolean differs = false;
        if (currentUrl != null) {
            if (!currentUrl.equals(lastBadHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * Reconciles each playlist item's cache state with the file system and with the service's
     * playback. doInBackground reads the activity's fields from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio246077 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheSizeChanged = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheForOffline = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem currentTrack = null;
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current track, so no row counts as current.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    /*
                     * Check all cache items, repairing any discrepancy between
                     * cacheForOffline, the CacheState of the item, and whether the
                     * file for the item is available in the file system.
                     * Also check whether the CacheState of the current track is
                     * consistent with the audio service state.
                     * Download queued files if autoDownload is enabled.
                     */
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentTrack = audioItem.matches(currentTrack);
                        // Only items the cache service reports ready are checked.
                        if (activity.cacheService.isItemReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // An item marked available is marked unavailable when its file is
                            // missing. With offline caching off, fileExists stays false, so every
                            // available item is marked unavailable.
                            if (cacheItem.available) {
                                boolean fileExists = false;
                                if (cacheForOffline) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemAvailable(url, false);
                                    cacheSizeChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheForOffline) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemAvailable(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                cacheSizeChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items are put
                            // back in the download queue.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cacheSizeChanged = true;
                                }
                            }
                        }
                        // The current track's state follows the service: streaming, playing or
                        // paused. When it is none of these, continue leaves the state as it is.
                        if (playingPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            cacheSizeChanged = true;
                        }
                    }
                } else {
                    /*
                     * Check all cache items, repairing any discrepancy between
                     * cacheForOffline, the CacheState of the item, and whether the
                     * file for the item is available in the file system.
                     */
                    final int count = activity.playlist.size();
                    // Without a bound audio service, only the file checks run. continue skips
                    // items that were already consistent, so the flag is set only when something
                    // changed.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.isItemReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.available) {
                                boolean fileExists = false;
                                if (cacheForOffline) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemAvailable(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheForOffline) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemAvailable(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            cacheSizeChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(cacheSizeChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean resultObj = (Boolean)result;
            if (!isCancelled() && resultObj) {
                boolean cacheSizeChanged = resultObj.booleanValue();
                if (cacheSizeChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
