/*
 * Drives a radio-style player screen. It lists tracks in a RecyclerView and forwards play, pause,
 * stop, previous and next to a bound AudioService as start intents, while a bound
 * AudioCacheService handles downloads and cached files. The playlist is either built directly from
 * string-array resources or loaded and expanded by Radio266301_PlaylistManager, which answers
 * through local broadcasts that replace the playlist field and hand it to the audio service.
 * onStart binds both services and registers three receivers, and onStop undoes that after saving
 * the playlist. Audio broadcasts and state syncs change the controls only while the service plays
 * this same playlist. Ringtone-style actions pass through write-settings and storage permission
 * steps, and track-info lookups run behind a progress dialog before a details dialog opens.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is the click listener for the transport buttons and both the item-click and
 * context-menu listener for PlaylistAdapter rows; refreshPlaylistView passes it in for all three
 * roles. Most state sits in instance fields shared by the lifecycle callbacks, the two
 * ServiceConnections, the broadcast receivers and CacheSyncTask, which reads them from its
 * background thread through its activity field.
 */
public class Radio266301 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled;
    /**
     * One checker is shared by every instance of this screen and used by isParentReachable.
     */
    private static MivorioActivity.ReachabilityChecker parentLookup;

    static
    {
        enabled = true;
        parentLookup = new MivorioActivity.ReachabilityChecker();
    }

    //controllers
    private TextView titleView;
    /**
     * View fields are filled lazily wherever they are found null. onStop clears titleView and
     * seekBar, so the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //audio service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind that is still
     * in flight, so onStart does not bind a second time before the connection arrives. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set right after bindService in onStart as well as on connection, so a later onStart does not
     * bind twice and onStop unbinds even when the connection has not arrived yet.
     */
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop; it is null while no
     * reconciliation is running.
     */
    private CacheSyncTask cacheTask;

    //set ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;

    //playlist management
    private Playlist playlist;
    /**
     * True when the resources list tracks that the playlist manager can load or expand. It decides
     * whether onStop saves through the manager and whether onRestart refreshes ads, and it is kept
     * in the saved bundle.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    //RecyclerView support
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //broadcast support
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //track info dialog
    private View trackInfoView;
    /**
     * trackInfoScrollY and the track* strings hold the details dialog content. fillTrackInfo
     * writes them, onPrepareDialog reads them, and they go through the saved bundle under
     * TrackInfo* keys, so the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while a track-info lookup is requested or running. onSaveInstanceState stores it,
     * and onCreate then asks the playlist manager for a load with a maximum age of 0.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * differsFromLastBad compares a stream URI with this value; when they are equal,
     * onPrepareDialog skips the network lookup and opens the details with empty stream status.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is meant to be shown. Its OK button and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    //other state
    private String statusText;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;

    //action bar support
    private boolean needRefreshAction;
    /**
     * Holds the refresh menu item whose action view shows progress. It is null before the options
     * menu is built or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshAction request made before refreshItem existed. onCreateOptionsMenu
     * replays it, and the value is kept in the saved bundle.
     */
    private boolean progressStartedWhenReady;

    //configuration change support
    private boolean autoPlay;
    
    private int startRotation = -1;
    private boolean retainingInstance;
    
    //process restart support
    private int autoPlayTrack = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * Builds "radio_event": "Radio" lowercased gives "radio", and the suffix "_event" is appended
     * to it.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Flipped on each tick of blinkTimer, so the elapsed-time label alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            // The label is found lazily by setTimeText, so ticks that run before that lookup
            // change nothing.
            if (timeCurrentView != null)
            {
                // Trace: starting from false, the first tick sets visibility 4 (INVISIBLE) and
                // flips the flag to true; the second tick sets 0 (VISIBLE) and flips it back.
                timeCurrentView.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
        }

    });

    //periodically refresh the seek bar and the elapsed time while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service position to the seek bar and the time label, then posts itself again
        // one second later while the service reports playing. Once playback stops, the chain ends;
        // syncPlayerState and the Playing broadcast start a new one.
        public final void run()
        {
            // With no service there is nothing to read, and returning here ends the repost chain.
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 counts as unknown: the label shows "0:00" while the bar still
                // receives -1.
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
                    // The repost goes through the seek bar's own message queue, so the one-second
                    // cadence follows that view.
                    seekBar.postDelayed(Radio266301.this.progressUpdater, 1000L);
                }
                return;
            }

            // Fallback when the layout has no seek bar: only the label is updated, and the repost
            // goes through timeCurrentView, which setTimeText has just looked up.
            int position = audioService.getPosition();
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
                timeCurrentView.postDelayed(Radio266301.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Created on the thread that builds the activity, so the runnables posted to it run on the UI
     * thread even when task callbacks call in from elsewhere.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * -1 means not yet known; onCreate replaces it with AppInfo.getAppId, and the share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int brandColor = -1;
    /**
     * permissionRequestCode and pendingRingtoneType carry a sound choice across permission round
     * trips. The first holds the context-menu group (1 to 3) and the second holds the track
     * position. A value of -1 means nothing is pending, and the flow's end points reset both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * A single Toast reused by showToast, so quick toggles replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * These flags decide which context menu entries appear and whether their handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private TrackInfoLoader pendingWork;
    /**
     * applyToolbarColor recomputes both colors; these starting values last only while the theme
     * attribute it looks up cannot be resolved.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;

    //connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service out of the binder's serviceRef, refreshes the controls, then
        // reconciles the activity's playlist with the one the service holds. If a track is pending
        // from the launch intent or autoPlay is set, it starts playback.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are synced first, so they show the service's current state before the
            // playlist is swapped or playback starts.
            syncPlayerState();

            // When the service is already paused on this list, the blinking starts here, matching
            // what the Paused broadcast does.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                if (blinkTimer != null)
                    blinkTimer.start();

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentList = audioService.getPlaylist();
                if ((currentList != null) && (currentList.size() != 0))
                {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's object, so both sides share the same current index and state, and
                    // the adapter is switched to it too.
                    if (playlist.isSameAs(currentList))
                    {
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else
                {
                    // When the service has no list or an empty one, it is given the activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Example: service stopped gives true; paused on another list gives true; paused
                // on this list or playing gives false. So reconnecting does not restart or
                // interrupt what the service is doing.
                boolean mayAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
                // A track requested by the launch intent takes precedence over plain autoPlay.
                // Both are cleared here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }

                if (autoPlay)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlay = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    //connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at its shared file, asks it to load this screen's cache data,
        // then starts CacheSyncTask to reconcile cache entries with the playlist. The task is
        // started after those two calls.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Radio266301_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio266301.this;
            cacheTask.execute();
        }

        // Clearing cacheBound lets the next onStart bind again.
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingWork = null;
        }
    };

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio266301_activity_title);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks with the shared checker under the "material" key.
     */
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. On return, a pending sound choice is applied if the
     * permission is now granted and discarded otherwise. Every request code still reaches super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Both values were stored by requestWriteSettingsPermission before the
                    // settings screen opened; without them there is nothing to resume.
                    if ((permissionRequestCode != -1) && (pendingRingtoneType != -1))
                        applySoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. The play, pause and stop buttons send commands to the
     * service only when it is connected; with no connection they do nothing.
     */
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int resId = view.getId();
        if (resId == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist before the start command, so playback comes
                // from this list at its current index, or from index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int startTrack = 0;
                if (playlist != null)
                {
                    startTrack = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
            if (resId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
                if (resId == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                    if (resId == R.id.prev)
                    {
                        // If the service plays this list, the service moves to the previous track.
                        // Otherwise only the local cursor moves and the list redraws, and nothing
                        // starts playing.
                        if (isPlayingThisPlaylist())
                        {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                        }
                    }
                    else
                        if (resId == R.id.next)
                        {
                            // Mirrors the previous button: the service advances when it plays this
                            // list, otherwise the local cursor advances with a MANUAL reason.
                            if (isPlayingThisPlaylist())
                            {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                                }
                            }
                        }
                        else
                            if (resId == R.id.indicator_shuffle)
                            {
                                // Toggles from SEQUENTIAL to SHUFFLE; any other mode goes back to
                                // SEQUENTIAL. setShuffleMode stores the choice and shows the
                                // toast.
                                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                else
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                            else
                                if (resId == R.id.indicator_repeat)
                                {
                                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no
                                    // playlist the mode counts as OFF, so the first tap selects
                                    // ONE_TRACK.
                                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (mode)
                                    {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();
        if (menuId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id carries the track position, matching
        // menu.add(group, position, ...) in onCreateContextMenu.
        int group = item.getGroupId();
        switch (group)
        {
            // Groups 1 to 3 follow one path, and the group number becomes the request code: 1
            // ringtone, 2 notification, 3 alarm. When the action is disabled, the selection is
            // consumed and nothing happens.
            case 1:
                if (!ringtoneAllowed)
                {
                    return true;
                }
                // Below API 23 canWriteSettings returns true, so the sound is applied directly
                // without the settings detour.
                if (canWriteSettings())
                {
                    applySoundWithPermission(1, menuId);
                }
                else
                {
                    requestWriteSettingsPermission(1, menuId);
                }
                break;
            case 2:
                if (!notificationSoundAllowed)
                {
                    return true;
                }
                if (canWriteSettings())
                {
                    applySoundWithPermission(2, menuId);
                }
                else
                {
                    requestWriteSettingsPermission(2, menuId);
                }
                break;
            case 3:
                if (!alarmSoundAllowed)
                {
                    return true;
                }
                if (canWriteSettings())
                {
                    applySoundWithPermission(3, menuId);
                }
                else
                {
                    requestWriteSettingsPermission(3, menuId);
                }
                break;
            case 4:
                if (!shareAllowed)
                {
                    return true;
                }

                // The intent stays null when the playlist or item is missing; only the error toast
                // shows and no chooser starts.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(menuId);
                    if (item2 != null)
                    {
                        String message = describeItem(item2);
                        // An empty description is replaced by the listening_to text built from the
                        // app name.
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, brandColor) });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            // Records the item and opens progress dialog 3; onPrepareDialog for that id starts the
            // lookup from infoItem.
            case 6:
                if (playlist != null)
                {
                    AudioItem infoCandidate = playlist.getItem(menuId);
                    if (infoCandidate != null)
                    {
                        infoItem = infoCandidate;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Resets saved progress. If the item is the service's current track in this list, the
            // player is reset and the cache progress is zeroed. Otherwise only the cache progress
            // is zeroed, which needs a bound cache service. The list redraws only when something
            // changed.
            case 18:
                boolean changed = false;
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean inPlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuId));
                        if (inPlaylist)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(menuId), 0);
                            }
                            changed = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(menuId), 0);
                                changed = true;
                            }
                        }
                    }
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            // Download-and-play: live streams are skipped. A pending PLAY intent for this track
            // index and playlist is built and handed to the cache service together with the
            // download request.
            case 11:
                if (playlist != null)
                {
                    AudioItem dlItem = playlist.getItem(menuId);
                    if ((dlItem != null) && (dlItem.isDownloadable()))
                    {
                        if (dlItem.type.isLiveStream())
                        {
                            return true;
                        }
                        // The play pending intent and the load pending intent get separate request
                        // codes from RequestCodes.next, which keeps the two pending intents
                        // distinct.
                        int requestCode = RequestCodes.next();

                        PendingIntent pIntent = null;
                        Intent cIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);

                        cIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", menuId);
                        cIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                        {
                            cIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", playlist.id);
                        }

                        cIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio266301_PlaylistManager.getActionPrefix());
                        String titleValue = dlItem.title;
                        if ((titleValue != null) && (!titleValue.isEmpty()))
                        {
                            cIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", titleValue);
                        }
                        // The play intent also carries a pending service intent that loads
                        // Radio266301_playlist.json through the playlist manager.
                        String loadFile = "Radio266301_playlist.json";
                        Intent loadIntent = Radio266301_PlaylistManager.loadIntent(this, loadFile);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        cIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        pIntent = PendingIntent.getService(this, requestCode, cIntent, 0);
                        if (pIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD command intent with AUTOPLAY true and the
                            // play pending intent attached.
                            if (cacheService != null)
                            {
                                cacheService.download(dlItem.uri, false, true, pIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", dlItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }

                break;
            // Adds the item to the cache without playing it: a bound service queues it, otherwise
            // a DOWNLOAD command with AUTOPLAY false is sent. Live streams are ignored.
            case 12:
                if (playlist != null)
                {
                    AudioItem dlItem = playlist.getItem(menuId);
                    if ((dlItem != null) && (dlItem.isDownloadable()))
                    {
                        if (dlItem.type.isLiveStream())
                        {
                            return true;
                        }

                        Intent serviceIntent;
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(dlItem.uri);
                        }
                        else
                        {
                            serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", dlItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            // Removes the cached file, either directly or through a DELETE command intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem delItem = playlist.getItem(menuId);
                    if (delItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.removeCachedFile(delItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", delItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            // Cancelling needs a bound cache service; unlike the download cases, there is no
            // command-intent fallback.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem fileItem = playlist.getItem(menuId);
                    if (fileItem != null)
                    {
                        cacheService.cancelDownload(fileItem.uri);
                    }
                }
                break;
            // Group 16 pauses and group 17 stops. Either acts only when the chosen row is the
            // current track of the list the service is playing.
            case 16:
            case 17:
                boolean playing = false;
                if ((audioService != null) && (playlist != null))
                {
                    playing = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuId));
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent cIntent;
                        if (group == 16)
                        {
                            cIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        else
                        {
                            cIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        startService(cIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266301_activity_title);

        // The stub is replaced by the radio controls layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(8);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // These four views are used without null checks, so the controls layout must contain all
        // of them or onCreate throws.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
        {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandColor == -1)
        {
            brandColor = AppInfo.getAppId(this);
        }

        boolean needProgressBar = false;
        // Restores the values written by onSaveInstanceState. A pending lookup item marks that the
        // playlist should be loaded fresh.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (infoItem != null)
            {
                needProgressBar = true;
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
            progressStartedWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean doneLoadingPlaylist = false;

        Intent iIntent = getIntent();
        if (iIntent != null)
        {
            // A track requested by the launch intent is honoured only on a fresh start, not on
            // recreation, so a rotation does not start it again; -1 means none.
            autoPlayTrack = (savedInstanceState == null) ? iIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            doneLoadingPlaylist = iIntent.getBooleanExtra("fromNotification", false);
        }

        // On a fresh launch that did not come from a notification, track 0 starts once both the
        // service and the playlist are ready; onServiceConnected or refreshPlaylistView consumes
        // the flag.
        autoPlay = (savedInstanceState == null) && (!doneLoadingPlaylist);

        // If the manager is not already loading, resource-backed tracks are loaded through the
        // manager. Otherwise the playlist is built right here from the four resource arrays and
        // shown.
        if (!Radio266301_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266301_track_types, R.array.Radio266301_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). It drops to 0 when a details
                // dialog or a pending lookup is being restored, and is sent as MAX_AGE_MILLISECS.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (needProgressBar))
                {
                    maxAge = 0L;
                }

                Intent loadIntent = new Intent("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.action.LOAD", null, this, Radio266301_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266301_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio266301/radio_playlist_12";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio266301_track_files, R.array.Radio266301_track_titles, R.array.Radio266301_track_descriptions, R.array.Radio266301_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading. On a fresh start the flags are recomputed from
            // resources; a restored instance keeps the values read from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio266301_track_types, R.array.Radio266301_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While an expand is still running, the refresh progress is shown again, or deferred
            // until the menu exists.
            if (Radio266301_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }

        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        setVolumeControlStream(3);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            startRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the color from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Id 3 is the indeterminate progress dialog for a track-info lookup; cancelling it cancels the
     * task and removes the dialog so the next showDialog builds a new one. Id 2 is the details
     * dialog. Its view is kept in trackInfoView for onPrepareDialog and for saving the scroll
     * offset.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only when a task exists. removeDialog discards the
                        // managed dialog, so the next lookup prepares a new one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both the OK button and cancel clear the flag, so onPrepareDialog stops
                        // filling the dialog and onSaveInstanceState stops saving its scroll
                        // offset.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }

                }).create();
                result = infoDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown, it is pinned with setShowAsAction(2), which is
        // SHOW_AS_ACTION_ALWAYS, and given the share icon.
        if (!showShareAction)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item stays only when needed; any progress requested before the menu existed
        // is started now that the item can be found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartedWhenReady)
            {
                showRefreshAction();
            }

        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public void onDestroy()
    {
        // Any running lookup is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items count as handled only when a playlist exists, so without one they reach
     * super. The shuffle items are applied but leave isHandled false, so they also reach super.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                isHandled = true;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    isHandled = false;
                break;
            case R.id.repeat_mode_single:
                isHandled = true;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    isHandled = false;
                break;
            case R.id.repeat_mode_all:
                isHandled = true;
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved first, so refreshPlaylistView can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                isHandled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.stop:
                isHandled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                isHandled = true;

                // Example: a service text of "Song" and a track URI "u" give the listening_to text
                // for "Song" followed by " u". Text equal to the no_track string is ignored.
                // Without a service track, the playlist's current item is described, and if
                // everything is empty the app name is used.
                String shareMessage = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String desc = audioService.getNowPlayingText();
                    if ((desc != null) && (desc.length() > 0) && (!desc.equals(getString(R.string.no_track))))
                    {
                        shareMessage = getString(R.string.listening_to, new Object[] { desc });
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasUri()))
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentTrack.uri;
                    }
                }
                else
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }

                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, brandColor) });
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                break;
            default:
                break;
        }

        if (!isHandled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2, the title falls back to the track_has_no_title text. Artist, album, year, stream
     * status and description each show their heading, divider and text when non-empty, and hide
     * all three (8, GONE) otherwise. For id 3, it starts the lookup for infoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to be shown and its view has been
            // inflated.
            if ((!showingTrackInfo) || (trackInfoView == null))
            {
                return;
            }

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
            }

            View detailHeading = null;
            View detailLine = null;
            TextView detailText = null;
            detailHeading = trackInfoView.findViewById(R.id.artist_heading);
            detailLine = trackInfoView.findViewById(R.id.artist_line);
            detailText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0))
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(0);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(0);
                }
                if (detailText != null)
                {
                    detailText.setText(trackArtist);
                    detailText.setVisibility(0);
                }
            }
            else
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(8);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(8);
                }
                if (detailText != null)
                {
                    detailText.setVisibility(8);
                }
            }

            detailHeading = trackInfoView.findViewById(R.id.album_heading);
            detailLine = trackInfoView.findViewById(R.id.album_line);
            detailText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0))
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(0);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(0);
                }
                if (detailText != null)
                {
                    detailText.setText(trackAlbum);
                    detailText.setVisibility(0);
                }
            }
            else
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(8);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(8);
                }
                if (detailText != null)
                {
                    detailText.setVisibility(8);
                }
            }

            detailHeading = trackInfoView.findViewById(R.id.year_heading);
            detailLine = trackInfoView.findViewById(R.id.year_line);
            detailText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0))
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(0);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(0);
                }
                if (detailText != null)
                {
                    detailText.setText(trackYear);
                    detailText.setVisibility(0);
                }
            }
            else
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(8);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(8);
                }
                if (detailText != null)
                {
                    detailText.setVisibility(8);
                }
            }

            detailHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            detailLine = trackInfoView.findViewById(R.id.shoutcast_line);
            detailText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(0);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(0);
                }
                if (detailText != null)
                {
                    detailText.setText(trackShoutcast);
                    detailText.setVisibility(0);
                }
            }
            else
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(8);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(8);
                }
                if (detailText != null)
                {
                    detailText.setVisibility(8);
                }
            }

            detailHeading = trackInfoView.findViewById(R.id.description_heading);
            detailLine = trackInfoView.findViewById(R.id.description_line);
            detailText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0))
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(0);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(0);
                }
                if (detailText != null)
                {
                    detailText.setText(trackDescription);
                    detailText.setVisibility(0);

                    // The scroll is posted so it runs after the text has been laid out.
                    // trackInfoScrollY comes from the saved bundle and is reset to 0 when
                    // loadTrackInfo opens new content.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (detailHeading != null)
                {
                    detailHeading.setVisibility(8);
                }
                if (detailLine != null)
                {
                    detailLine.setVisibility(8);
                }
                if (detailText != null)
                {
                    detailText.setVisibility(8);
                }
            }
        }
        else
            if (id == 3)
            {
                final AudioItem item = infoItem;
                if (item != null)
                {
                    // Live streams get a stream-status lookup unless their URI equals lastBadHtml;
                    // in that case the details open at once with empty status.
                    if (item.type.isLiveStream())
                    {
                        if (differsFromLastBad(item.uri))
                        {
                            infoItem = item;
                            Radio266301$15 streamListener = new Radio266301$15(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        infoItem = item;
                        Radio266301$16 listener = new Radio266301$16(this, item);
                        // Non-asset items go through HttpInfoTask. Assets are opened under the
                        // playlist folder: folder "Radio266301/radio_playlist_12" and URI "a.mp3"
                        // give "Radio266301/radio_playlist_12/a.mp3", and an empty folder leaves
                        // the URI alone.
                        if (!item.isAsset())
                        {
                            HttpInfoTask httpTask = new HttpInfoTask(listener);
                            infoTask = httpTask;
                            httpTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                String folderName = (playlist != null) ? playlist.folder : "Radio266301/radio_playlist_12";
                                if ((folderName != null) && (!"".equals(folderName)))
                                {
                                    fileName = folderName + "/" + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a Radio266301$17 built with the item is posted to the handler.
                                ex.printStackTrace();

                                infoTask = null;
                                infoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio266301$17(this, item));
                                }
                            }
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, a Radio266301$18 is posted instead.
                    handler.post(new Radio266301$18(this));
                }
            }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 come from applySoundWithPermission and map to sound types 1, 2 and 4. A first
     * grant result of 0 (PERMISSION_GRANTED) applies the sound to the track position held in
     * pendingRingtoneType. The pending fields are reset afterwards for every code, including codes
     * passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setRingtone(pendingRingtoneType, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setRingtone(pendingRingtoneType, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setRingtone(pendingRingtoneType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for resource-backed playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate uses its presence to request a fresh
        // playlist load.
        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);
        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the details dialog is shown; otherwise onCreate
        // reads the default 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartedWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    public void onStart()
    {
        super.onStart();

        // Reads the player-type preference each time the screen starts.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player-type extra. Flag 1 is BIND_AUTO_CREATE, so the
        // service is created if needed. bindRequested is set first so another onStart does not
        // bind again before the connection arrives.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, 1);
            cacheBound = true;
        }

        // The receivers are registered with the local broadcast manager. Each registration is
        // guarded by a null check, and onStop clears the fields, so repeated starts never register
        // a receiver twice.
        if (audioReceiver == null)
        {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            eventFilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, eventFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            eventFilter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            eventFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, eventFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            eventFilter.addAction("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.ERROR");
            eventFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, eventFilter);
            }
        }

        // Brings the controls up to date when the service connection already exists.
        syncPlayerState();
    }

    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved unless the manager is already saving, which keeps two saves of
            // the same file apart.
            if (!Radio266301_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        // The cache task is cancelled before the cache service is unbound, so its loop stops at
        // its next isCancelled check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if ((serviceBound) || (bindRequested))
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Dropping these references makes the next use look them up again. syncPlayerState
        // rewrites the title only while titleView is null.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A toolbar swatch of -1 means none, and the controls background is left unchanged. A nav
     * swatch of -1 makes applyToolbarColor fall back to the theme.
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int navSwatch)
    {
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(navSwatch);
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the pending choice and asks for confirmation. The positive button (-1) opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * handles. The negative button (-2), any other button or cancel discards the pending choice.
     */
    private void requestWriteSettingsPermission(int permission, int menuId)
    {
        permissionRequestCode = permission;
        pendingRingtoneType = menuId;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.mivorio.dev516441.app867202");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }

        }
        , new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }

        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23, writing system settings needs no special grant, so this returns true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Applies the sound when storage write permission is held. Otherwise it shows a rationale
     * dialog or requests the permission directly, using the group number as request code, and
     * leaves the pending choice for onRequestPermissionsResult.
     */
    private void applySoundWithPermission(int requestCode, int menuId)
    {
        permissionRequestCode = requestCode;
        pendingRingtoneType = menuId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case -2:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -1:
                                // Uses the stored permissionRequestCode, so
                                // onRequestPermissionsResult can map the grant back to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Radio266301.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }

                }
                , new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Group 1 gives type 1, group 2 gives type 2 and group 3 gives type 4, matching the labels
        // in getTypeLabel.
        switch (requestCode)
        {
            case 1:
                setRingtone(menuId, 1);
                break;
            case 2:
                setRingtone(menuId, 2);
                break;
            case 3:
                setRingtone(menuId, 4);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    //show the track info dialog once the lookup for the item has finished
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup state is cleared at once, so onSaveInstanceState no longer saves a pending
        // item. The dialog work is posted to the handler to run on the UI thread.
        infoTask = null;
        infoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // The progress dialog is removed before the details open, and the scroll is
                    // reset because the content is new.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }

            });
        }
    }

    //fill the track info fields from the item and the stream status
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // With stream status, a non-empty song title is appended below the item title after two
        // line separators. The status block lists online or offline, current and unique listeners,
        // peak, maximum and bitrate on separate lines. Without status, only the item title
        // remains. Artist, album and year are blanked so their sections hide.
        String shoutcastText;
        // This compares by reference: the shared empty instance counts as no stream status.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. Example: a null URL gives
     * false, so onPrepareDialog opens the details with empty status.
     */
    private boolean differsFromLastBad(String url)
    {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    //hand the playlist to the audio service, keeping the current track if the service already plays the same list
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Hands a new playlist to the service. When the service's old list differs from the
        // activity's playlist but is the same list as the new one, the current track carries over.
        // Callers assign the playlist field first, so for them oldList.isEqualTo(playlist)
        // compares against the new list itself.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist oldList = audioService.getPlaylist();
        if (oldList != null)
        {
            Playlist.prepare();
            if (!oldList.isEqualTo(playlist))
            {
                if (!oldList.isSameAs(newPlaylist))
                {
                    return;
                }
                int oldIndex = oldList.getCurrentIndex();
                // When the old index is unset or no longer points at the service's current item,
                // the new list is searched for that item by object, then by URI. If none is found
                // the index stays -1, and the new list keeps its own index.
                if ((oldIndex == -1) || (!AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())))
                {
                    AudioItem oldItem = audioService.getCurrentItem();
                    oldIndex = -1;
                    if (oldItem != null)
                    {
                        oldIndex = newPlaylist.indexOf(oldItem);
                        if (oldIndex == -1)
                        {
                            oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                        }
                    }
                }

                if (newPlaylist.isValidIndex(oldIndex))
                {
                    newPlaylist.setCurrentIndex(oldIndex);
                }
            }

            // The service's playback state is copied onto the new list whenever an old list
            // existed, even when no index was carried over.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument: -1 for the
     * positive button and -2 for the negative one.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. Otherwise the single toast, created with duration 0
        // (LENGTH_SHORT), gets the new text.
        if ((text == null) || (text.length() <= 0))
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", 0);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    //apply a theme color appropriately
    private void applyToolbarColor(int navColor)
    {
        // navColor -1 means the color is taken from the theme that the toolbar_theme attribute
        // resolves to. themeColorAlt gets a secondary color from that theme, but only themeColor
        // is applied to the play, pause and stop icons and to the two labels below.
        if (navColor == -1)
        {
            int collapsingToolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (collapsingToolbarId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, collapsingToolbarId));
            }

        }
        else
        {
            themeColor = navColor;
        }
        themeColorAlt = themeColor;

        int toolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
        {
            themeColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarId), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private String getTypeLabel(int type)
    {
        int id;
        // Only the sound types 1, 2 and 4 are valid; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private void setRingtone(int menuId, int type)
    {
        String error;
        // External storage must be mounted; without it a toast naming the sound type appears and
        // nothing is started.
        if (!isExternalStorageMounted())
        {
            error = getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeLabel(type) });

            Toast.makeText(this, error, 1).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item;
            if (playlist.isValidIndex(menuId))
                item = playlist.getItem(menuId);
            else
                item = null;
            if (item != null)
            {
                // Live streams cannot become a sound, so they are refused with a message naming
                // the type.
                if (item.type.isLiveStream())
                {
                    error = getString(R.string.unable_to_set_live_stream, new Object[] { getTypeLabel(type) });
                    Toast.makeText(this, error, 1).show();
                    return;
                }

                // isPhoneUnavailable returns false only when a TelephonyManager exists and reports
                // phone type 0. In that case type 1 (ringtone) is refused, while notification and
                // alarm sounds go ahead.
                if ((!isPhoneUnavailable()) && (type == 1))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                }

                // The item, its playlist folder and the type go to SetRingtoneService; its
                // RINGTONE_SET and ERROR broadcasts come back to SetRingtoneReceiver.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                serviceIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }

    private void setTimeText(String text)
    {
        // The time label is looked up on first use; the blink timer and progressUpdater rely on
        // this lookup having happened.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    //start playing a playlist track in the service
    private void playTrack(int position)
    {
        // Moves the playlist cursor, then takes the item from the adapter. If there is no adapter
        // or item, nothing plays, but the cursor has already moved.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes the following syncPlayerState write the now-playing title
            // again.
            titleView = null;

            // If the service has not connected yet, the play intent is also used to bind, and
            // onServiceConnected completes the sync.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
            }
            else
            {
                syncPlayerState();
            }
        }

    }

    //set the status/track title text
    private void setTrackTitle(String title)
    {
        // The text is kept in statusText so the Stopped and now-playing broadcasts can compare
        // with it and it survives recreation.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    //expand the playlist from the string arrays in resources by delegating to the playlist manager service
    private void expandPlaylist()
    {
        // Builds a playlist with this screen's folder, modes and id, makes it the manager's
        // current playlist, then sends the four resource array ids with SAVE_AFTER_EXPANDING. The
        // manager answers with PLAYLIST_EXPANDED or ERROR, both of which hide the progress shown
        // here.
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266301_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio266301/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist1 = expander.build();

        Radio266301_PlaylistManager.setCurrentPlaylist(playlist1);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266301_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266301_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266301_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266301_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266301_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    //set up the RecyclerView (this is called whenever a new playlist is established/loaded)
    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and swaps the playlist later, restores the scroll
        // position, then applies the same auto-play rules as onServiceConnected once both the
        // playlist and the service exist.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266301));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            boolean inPlaylist;
            if (autoPlayTrack >= 0)
            {
                inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if ((audioService.isPaused()) &&
                        (!inPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning early leaves autoPlay set, so a later service connection can still
                // start track 0.
                if (!autoPlay) {
                    return;
                }
                inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(0);
                else if ((audioService.isPaused()) &&
                        (!inPlaylist))
                    playTrack(0);
            }
            autoPlay = false;
        }
    }

    //places where preferences are saved and restored
    private SharedPreferences getAudioPreferences()
    {
        // These preferences are shared by name and hold the shuffle and repeat choices; the list
        // position goes to the activity's own preferences.
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity", 0);
    }

    //current shuffle mode
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A stored PLAYLIST_MODE name comes first, and Enum.valueOf throws if the name matches no
        // mode. Without a stored value, the mode comes from the playlist, then the service, and
        // finally defaults to SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            result = Playlist.ShuffleMode.valueOf(savedMode);
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void restoreListPosition()
    {
        // Scrolls to the saved first row, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Example: when no row is fully visible, the call returns -1 and 0 is stored instead.
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == -1)
        {
            firstIndex = 0;
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstIndex);
                if (playlist != null)
                {
                    // The player state is stored by enum name together with the current track
                    // index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service is connected, a playlist exists, and the playlist is the same
        // as the service's.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isPhoneUnavailable()
    {
        // Returns true when there is no TelephonyManager or its phone type is not 0
        // (PHONE_TYPE_NONE).
        TelephonyManager telephonyService = (TelephonyManager)getSystemService("phone");
        return (telephonyService == null) || (telephonyService.getPhoneType() != 0);
    }

    //show the refresh progress, or remember to do so once the menu item exists
    private void showRefreshAction()
    {
        // Expands the refresh item's action view when it exists. Otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartedWhenReady = false;
        }
        else
        {
            progressStartedWhenReady = true;
        }
    }

    //close down the refresh action
    private void hideRefreshAction()
    {
        // Also clears any deferred request, so a later menu rebuild does not start the progress
        // again.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartedWhenReady = false;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only the exact state "mounted" counts; read-only or absent storage gives false.
        return "mounted".equals(state);
    }

    private void syncPlayerState()
    {
        // Does nothing unless the service plays this playlist. With a track loaded, the title is
        // set if its view was dropped, the time is shown, and the progress loop starts when
        // playing. Without a track, the time resets to "0:00".
        if ((audioService == null) || (!isPlayingThisPlaylist()))
            return;

        if (audioService.hasTrack())
        {
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int currentPosition = audioService.getPosition();
            setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            boolean isPlaying = audioService.isPlaying();
            if ((isPlaying) && (timeCurrentView != null))
                timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
        else
        {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service is playing this list; otherwise the play
        // button shows. The hidden button uses 8 (GONE).
        boolean buttonMode = false;
        if ((isPlaying) && (isPlayingThisPlaylist()))
        {
            buttonMode = true;
        }

        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }

        if (playButton != null)
        {
            if (buttonMode)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }

        if (pauseButton != null)
        {
            if (buttonMode)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
        }
    }

    // save the current playlist
    private void savePlaylist()
    {
        // The manager reads the playlist it is given through setCurrentPlaylist, so that call must
        // come before the SAVE command.
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.action.SAVE", null, this, Radio266301_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio266301_playlist.json");
        Radio266301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then stores it under
     * PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist currentService = null;
        if (audioService != null)
            currentService = audioService.getPlaylist();
        if (currentService != null)
            currentService.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        // The service is told first, and the local list and the REPEAT_MODE preference are updated
        // afterwards.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //build the "listening to" text for a track
    private String describeItem(AudioItem item)
    {
        // Example: title "Song", album "A", artist "B", no year, URI "x" gives "Song (A, B) x". A
        // missing title falls back to the URI alone. The result is always wrapped in the
        // listening_to text.
        String title = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle == null) || (itemTitle.length() <= 0))
            {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0))
                {
                    title = item.uri;
                }

            }
            else
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    title = itemTitle + " (";
                    if (hasAlbum)
                        title = title + trackAlbum;
                    if (hasArtist)
                    {
                        if (hasAlbum)
                            title = title + ", ";
                        title = title + trackArtist;
                    }
                    if (hasYear)
                    {
                        if ((hasAlbum) || (hasArtist))
                            title = title + ", ";
                        title = title + trackYear;
                    }
                    title = title + ")";
                }
                else {
                    title = itemTitle;
                }

                if (item.hasUri())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[] { title });
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the row position as its item id and the action as its group, which
        // onContextItemSelected decodes.
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position))
        {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null)
            {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isPhoneUnavailable is true, which keeps it
            // consistent with setRingtone's refusal on devices reporting phone type 0.
            if ((ringtoneAllowed) && (isPhoneUnavailable()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            if ((menuItem != null) && (menuItem.isDownloadable()) && (cacheService != null))
            {
                // Cache entries depend on the cache state: a cached file offers removal, a queued
                // or downloading item offers cancel, and anything else offers download and
                // add-to-cache.
                CacheItem.CacheState state = cacheService.getCacheItem(menuItem.uri).state;
                if (cacheService.hasCachedFile(menuItem.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                }
                else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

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
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the field, resets
     * repeat to OFF, takes the stored shuffle mode and goes to the service. Not-loaded triggers an
     * expand, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field changes: the service is updated later only when it has
                // no list or its list is the same as the old playlist, so another list it plays is
                // left alone.
                boolean updateService = audioService != null;
                if ((updateService) && (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = getPlaylistMode();

                Playlist newPlaylist = Radio266301_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    // A freshly loaded playlist is saved back through the manager and the controls
                    // are synced; the expanded branch skips both because the expand request
                    // already asked the manager to save.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();

                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                }

            }
            else if ("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null;
                if ((updateService) && (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = getPlaylistMode();

                Playlist newPlaylist = Radio266301_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws if the status name matches no constant. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns service broadcasts into control updates, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Stopped resets the bar and time, shows play, stops blinking and clears the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button with the time at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing restarts the progress loop through syncPlayerState and stops any
                    // blinking.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(0);
                        }
                        break;
                    // Paused makes the elapsed time blink until another state or onStop stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the list redraws so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The bar and label follow the position sent in the broadcast; it defaults to
                    // 0 when the extra is missing.
                    if (seekBar == null)
                    {
                        seekBar = ((SeekBar)findViewById(R.id.seekbar));
                    }
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }

                }
                else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text blanks a title that is not already no_track.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlaying = "";
                        }

                    }

                    setTrackTitle(nowPlaying);
                }
                else if (!"com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Error messages replace the title; TRACK_CHANGED is received but changes
                    // nothing here.
                    if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action))
                    {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                        if (errorMessage != null)
                            setTrackTitle(errorMessage);
                    }
                }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread and returns whether anything
     * changed; onPostExecute then redraws the list. The task reads and updates the activity and
     * cache service through its activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; onServiceConnected assigns it.
         */
        Radio266301 activity;

        final protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Runs only with both a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With auto-delete off, available items are never confirmed against their file, so
                // they are marked unavailable, and downloaded items are reset to NONE.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                //if the player is the same playlist that we're managing, preserve audio item
                if (activity.audioService != null)
                {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSameAs(currentPlaylist);
                    // When the service plays another list, the empty item is used, so no row
                    // counts as playing.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            // isPlaying marks the row holding the service's current item.
                            boolean isPlaying = item.matches(playingItem);

                            if (activity.cacheService.isItemReady(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // An available item stays available only when its cached file
                                // still exists; otherwise it is marked unavailable.
                                if (cacheItem.available)
                                {
                                    boolean itemValid = false;
                                    if (autoDelete)
                                    {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String cacheFileName = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(cacheFileName);
                                            if (file.exists())
                                            {
                                                itemValid = true;
                                            }
                                        }
                                    }
                                    if (!itemValid)
                                    {
                                        activity.cacheService.setItemAvailable(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unavailable item becomes available again
                                    // when its file exists, and is reset to NONE otherwise.
                                    if (autoDelete)
                                    {
                                        boolean itemValid = false;
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String cacheFileName = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(cacheFileName);
                                            if (file.exists())
                                            {
                                                itemValid = true;
                                            }
                                        }
                                        if (itemValid)
                                            activity.cacheService.setItemAvailable(fromUri, true);
                                        else
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the cache item read before this iteration's
                                // updates. Queued items are queued again when auto-download is on,
                                // and stale PLAYING or STREAMING rows become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ((autoQueue) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else
                                {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        if ((!samePlaylist) || (!isPlaying))
                                        {
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                            // service's current state.
                            if ((samePlaylist) && (isPlaying))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the availability checks run and no play states are
                    // touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.cacheService.isItemReady(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.available)
                                {
                                    boolean itemValid = false;
                                    if (autoDelete)
                                    {
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String cacheFileName = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(cacheFileName);
                                            if (file.exists())
                                            {
                                                itemValid = true;
                                            }
                                        }
                                    }

                                    if (!itemValid)
                                    {
                                        activity.cacheService.setItemAvailable(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoDelete)
                                    {
                                        boolean itemValid = false;
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String cacheFileName = activity.cacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(cacheFileName);
                                            if (file.exists())
                                            {
                                                itemValid = true;
                                            }
                                        }
                                        if (itemValid)
                                            activity.cacheService.setItemAvailable(fromUri, true);
                                        else
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        final protected void onCancelled()
        {
        }

        /**
         * The list redraws only when the task was not cancelled, something changed, and the
         * RecyclerView still exists.
         */
        final protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if ((isCancelled()) || (!changed.booleanValue()) || (activity.recyclerView == null))
            {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
        }
    }

}
