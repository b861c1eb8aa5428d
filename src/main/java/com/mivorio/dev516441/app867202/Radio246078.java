/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService bound alongside it for downloaded copies. The playlist
 * is built directly from resource arrays in onCreate, or it is loaded and expanded by the
 * Radio246078_PlaylistManager service, which returns the result through a static current-playlist
 * slot and local broadcasts. Each playlist that arrives is reconciled with the one the audio
 * service holds, so both can end up sharing the current index and the player state. onStart binds
 * both services and registers the broadcast receivers, and onStop undoes all of it. While those
 * are active, service broadcasts, a one-second progress ticker and a blink timer keep the title,
 * seek bar, time label and play/pause buttons current. A per-track context menu offers track info
 * dialogs, sharing, cache actions and setting a track as a ringtone, notification or alarm sound
 * through a chain of permission requests.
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

/**
 * Implements View.OnClickListener for the transport buttons and both PlaylistAdapter callbacks, so
 * the adapter created in refreshPlaylistAdapter reports row taps and context-menu requests back to
 * this activity.
 */
public class Radio246078 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set once in onCreate and used without null checks by most handlers, so it must be assigned
     * before any receiver or click can fire.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays contain tracks that Playlist.hasResourceTracks reports,
     * meaning the playlist goes through the manager service; it gates saving in onStop and ad
     * refresh in onRestart, and it survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True only on a fresh creation that was not launched from a notification; onServiceConnected
     * and refreshPlaylistAdapter clear it after their first autoplay decision, so autoplay is
     * tried at most once per launch.
     */
    private boolean autoPlayOnStart;

    /**
     * The activity's own playlist, which may be null until loading finishes; onServiceConnected
     * can replace it with the service's instance when isSameAs reports a match, after which both
     * sides share one object.
     */
    private Playlist playlist;

    /**
     * These views are looked up lazily with findViewById; onStop nulls titleView and seekBar so
     * that the next start finds them again, and playTrack nulls titleView so that updatePlaybackUi
     * refetches the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Looked up in onCreate and again by updatePlayPauseButtons if still null; at any time only
     * one of play or pause is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static boolean defaultEnabled = true;

    /**
     * Receives local broadcasts from the audio service and mirrors them onto the controls;
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so events for a playlist opened elsewhere never change this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra carries the name of an AudioService.PlaybackState constant.
            if ("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException if the extra is missing and
                // IllegalArgumentException for a name the enum does not define.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // When a track starts preparing, the title comes from the service, the pause
                    // button is shown, blinking stops, and progress returns to 0:00 before any
                    // position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows the pause button only if isPlayingPlaylist still
                        // holds; otherwise play stays visible.
                        updatePlayPauseButtons(true);
                        // The blink timer may have left the label invisible, so stopping the timer
                        // alone is not enough; the label is forced visible again.
                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // onStop nulls the seek bar reference, so it is looked up again before the
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text, which
                        // keeps that placeholder on screen after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi also posts progressTicker, which then refreshes the
                    // position each second while playback lasts.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // A paused player is shown by blinking the current-time label; the Playing,
                    // Preparing and Stopped cases stop the blink again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the whole list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app867202.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.NOW_PLAYING_TEXT");
                if ((newText == null) || (newText.length() == 0)) {
                    newText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Example: the service is stopped, the broadcast carries "Song" and statusText
                    // is "Song", so the title is set to an empty string rather than "Song".
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, which
     * setAudioAs triggers by starting SetRingtoneService.
     */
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
     * Receives the playlist manager's results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the previous
                // playlist; it is true when the service has no playlist or holds one that isSameAs
                // the old one.
                boolean needToSyncToService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // The manager returns its result through a static slot rather than an intent
                // extra; a null result leaves the current playlist and the UI unchanged.
                Playlist loadedPlaylist = Radio246078_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Aligns the new playlist's current index with what the service is playing and
                    // hands it to the service.
                    syncServicePlaylist(playlist);

                    // The adapter is refreshed before the save; savePlaylist also writes this
                    // playlist back into the manager's static slot.
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (needToSyncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the UI refresh, a paused service on this playlist restarts the
                    // blinking time label.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }

                // Expand the playlist if it was not loaded
            } else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the loaded case, except that it neither saves (expandPlaylist already
                // asks the manager to save) nor refreshes the playback UI.
                boolean needToSyncToService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist loadedPlaylist = Radio246078_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (needToSyncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; a missing extra is
                // ignored.
                String status = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect, ending the refresh animation that
                    // expandPlaylist started.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    // Keeps the playback position of the service in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens while the service is unbound or when no playlist is given.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service has no playlist, the index alignment is skipped and newPlaylist is
            // simply handed over at the end.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's, it must at least be the
                // same playlist as newPlaylist; otherwise the method returns and the service keeps
                // its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at that index is the item
                    // the service is playing; otherwise the playing item is looked up in
                    // newPlaylist by identity and then by URI. Example: the service plays track X
                    // at a stale index 4 and newPlaylist holds X at 2, so the index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 or an out-of-range value leaves
                    // newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state so that the row
                // indicators match the player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Whenever this point is reached, the service receives newPlaylist and playerType 3,
            // the value used throughout this activity.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Obtained in onCreate; all three receivers register here, so they see only broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only between onStart and onStop; onStart checks for null so
     * that a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private PendingTaskHolder serviceTask;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; almost every method
     * checks it for null because it is also null before the first connection.
     */
    private AudioService audioService;

    /**
     * Assigned on connection; the context menu falls back to explicit service intents while it is
     * null.
     */
    private AudioCacheService audioCacheService;

    /**
     * onStart sets this right after calling bindService, before the connection exists, so a second
     * onStart does not bind again; onStop unbinds and clears it.
     */
    private boolean cacheBound;

    /**
     * Request code of the pending ringtone flow (1 ringtone, 2 notification, 3 alarm), or -1 when
     * no flow is pending.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Holds what callers pass as ringtoneType, which the context menu fills with the track
     * position; it reaches setAudioAs as the track index.
     */
    private int pendingPermissionType = -1;

    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records for every playlist item with the files on disk and with live
     * playback, off the main thread; it returns whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the owner's playlist and
         * service fields from the background thread.
         */
        Radio246078 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no playlist or no cache service there is nothing to reconcile, and the list is
            // not redrawn.
            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                return false;
            }

            boolean changed = false;
            // Both preferences are read once per run, so a change during the loop takes effect on
            // the next run.
            boolean cacheToDevice = CachePreferences.isCacheEnabled();
            boolean enqueueDownloadRequests = CachePreferences.isAutoDownloadEnabled();

            // With a bound audio service, the loop also corrects playing, streaming and paused
            // states; without one, only file availability is checked.
            if (owner.audioService != null) {
                // When the service plays a different playlist, AudioItem.empty() is used as the
                // current item.
                boolean isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int size = owner.playlist.size();

                // The loop checks for cancellation on each item, so cancelling in onStop ends it
                // early.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);

                    // Only items that the cache service reports as ready are checked against the
                    // disk.
                    if (owner.audioCacheService.isItemReady(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        // An available item whose file is missing, or any available item while
                        // caching to the device is disabled, is marked unavailable. Example: with
                        // caching off, isFileCached is false for every item.
                        if (cacheItem.available) {
                            boolean isFileCached = cacheToDevice &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                            if (!isFileCached) {
                                owner.audioCacheService.setItemAvailable(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isFileCached = cacheToDevice &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                            if (isFileCached) {
                                owner.audioCacheService.setItemAvailable(url, true);
                            } else {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        // The state is read from the CacheItem fetched above; with auto-download
                        // on, QUEUED items that are downloadable and not live streams are enqueued
                        // again.
                        CacheItem.CacheState newState = cacheItem.state;
                        if (enqueueDownloadRequests && (newState == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.enqueueDownload(item.uri);
                            }
                        } else if ((newState == CacheItem.CacheState.PLAYING) ||
                                (newState == CacheItem.CacheState.STREAMING)) {
                            // A PLAYING or STREAMING record for anything other than the current
                            // item of the playing playlist is left over, so it is reset to
                            // STOPPED.
                            if (!isPlayingPlaylist || !isCurrentItem) {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // This runs even for items the cache does not report ready: the current item
                    // takes STREAMING, PLAYING or PAUSED from the live service state and always
                    // counts as a change.
                    if (isPlayingPlaylist && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service, only availability is reconciled.
                int size = owner.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    if (owner.audioCacheService.isItemReady(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        if (cacheItem.available) {
                            boolean isFileCached = cacheToDevice &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                            // An available item with its file present is skipped with continue, so
                            // it does not count as a change.
                            if (!isFileCached) {
                                owner.audioCacheService.setItemAvailable(url, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isFileCached = cacheToDevice &&
                                    (owner.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                            if (isFileCached) {
                                owner.audioCacheService.setItemAvailable(url, true);
                            } else {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            // Items in any other state are skipped without recording a change.
                            continue;
                        }

                        // Reached only after one of the availability updates above.
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }

            // The adapter is notified only when the background pass changed something.
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Bound in onStart and in playTrack, unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Connection is the point where the activity learns what the service is playing, so the UI
        // and the playlists are reconciled here.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object is read from the binder's serviceRef; only serviceBound is
            // updated here, and serviceBinding stays set until onStop clears both.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }

            // A service with no playlist, or an empty one, adopts the activity's playlist without
            // autoplay; when isSameAs matches, the activity adopts the service's instance so both
            // share index and state; a different non-empty playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // The adapter is pointed at the shared instance so its rows reflect the
                    // service's current index.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launch intent takes precedence over autoplay at start.
                // Both are cleared so autoplay happens at most once per launch. Playing audio is
                // never interrupted.
                boolean autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on another playlist, so autoPlay is true; if it
                // is paused on this playlist, or playing anything, autoPlay is false and the
                // launch request is dropped.
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (autoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Each connection switches the cache service to "audio_cache.dat", requests a load of
        // "Radio246078_cache.dat", and starts a fresh reconciliation pass.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio246078_cache.dat");
            // The owner is assigned before execute because doInBackground uses it right away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio246078.this;
            cacheSyncTask.execute();
        }

        // Clears cacheBound so that the next onStart binds again.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * serviceBinding is set before bindService is called, so onStart and playTrack do not start a
     * second bind while a connection is pending.
     */
    private boolean serviceBound = false;
    /**
     * onStop unbinds whenever either flag is set, so a bind that has not yet connected is released
     * too.
     */
    private boolean serviceBinding = false;
    /**
     * These permission flags start true; the context menu shows an entry and its handler acts only
     * while the matching flag is true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * The last text passed to setTrackTitle, kept even without a title view; it is saved across
     * recreation and compared with no_track by the receiver.
     */
    private String statusText;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    // Keep data for handling rotation
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is parcelled into the saved bundle so a pending
     * request can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * A live stream whose URI equals this value skips the stream info request and goes straight to
     * showTrackInfo with empty shoutcast info.
     */
    volatile String lastBadHtml;

    /**
     * Alternates on each blink tick; the label's visibility is set from the old value before it is
     * flipped.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the current-time label; start and stop are called on Paused, Playing,
     * Preparing and Stopped states and in onStop.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh creation;
     * -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the progress each time it runs and reposts itself after 1000 ms while the service is
     * playing, so the chain ends on its own once playback stops.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service shows 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The seek bar is used to post the next tick when it exists, otherwise the
                    // time label is used.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    // Covers layouts without a seek bar, where only the time label is updated.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId and the share fallbacks pass
     * it to AppInfo.getAppName.
     */
    int iconColor = -1;

    /**
     * One Toast is reused so that a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColors, which runs at the end of onCreate and again once the
     * toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Ignores null and empty messages; the Toast is created on first use with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a colour filter to the play, pause and stop buttons and colours the title and time
     * texts.
     */
    private void applyThemeColors(int themeColor) {
        // -1 means no colour was supplied, so the primary colour of the theme named by the
        // toolbar_theme attribute is used, when that attribute resolves.
        if (themeColor == -1) {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, id));
            }
        } else {
            this.themeColor = themeColor;
        }

        // tintColor starts from the theme colour and is replaced by the theme's secondary colour
        // when the attribute resolves.
        tintColor = this.themeColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, id), this.themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackNameTextView = (TextView) findViewById(R.id.track_title);
        if (trackNameTextView != null) {
            trackNameTextView.setTextColor(this.themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First step when settings cannot be written: the request is recorded, then an explanation
     * dialog is shown.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;

        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult resumes from there; Cancel, any other button or dismissal clears the
        // pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app867202"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Second step: the request is recorded, then external storage write permission is checked.
     */
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;

        // If the permission is missing, the flow continues in onRequestPermissionsResult under the
        // same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it reads the request code
                                // from the field rather than the parameter.
                                ActivityCompat.requestPermissions(Radio246078.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the RingtoneManager type, and ringtoneType is passed on as
            // the track index. Example: request code 2 with ringtoneType 5 calls setAudioAs(5,
            // TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1:
                    setAudioAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Once handled synchronously, the pending request is cleared so that a later
            // permission result cannot repeat it.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for ringtones, that the device has
     * telephony; each failure shows a long toast.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
            } else {
                // Without a playlist, this returns before the item checks.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                // An invalid index leaves audioItem null and produces the could-not-get-item toast
                // below.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done by SetRingtoneService, which receives the item, the
                        // playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only from setAudioAs, whose callers in this file pass one of the three constants
     * below.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other value throws, so a new ringtone type needs a case here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the manager service to write the playlist to "Radio246078_playlist.json".
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.SAVE", null, this, Radio246078_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246078_playlist.json");
        // The playlist is handed over through the manager's static slot rather than the intent,
        // and it is set before the service starts.
        Radio246078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Looks the view up on first use; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * The playlist's index moves even when nothing plays; a play request is sent only if the
     * adapter has an item at that position and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, so an adapter that is not yet set prevents
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The service gets this playlist with autoplay off before the play intent, so TRACK_INDEX
        // is applied to the correct list.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playTrackIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", trackIndex);
                startService(playTrackIntent);
                // Nulling titleView makes the next updatePlaybackUi refetch the now-playing text.
                titleView = null;
                // If the service is not bound, the same intent is used to bind, and
                // onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the bound service holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                // Without a loaded track only the time is reset; the buttons are still updated
                // below.
                if (audioService.hasTrack()) {
                    // The title is refetched only when the cached view reference was dropped by
                    // playTrack or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                    // Posts the first tick of progressTicker, which then keeps itself going.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // Passes the live playing flag so the play and pause buttons follow the service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is recorded first so the text survives even when the view cannot be found yet.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Builds share text of the form title (album, artist, year), followed by the URI when hasUri
     * is true, wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

                // Parentheses appear only if at least one of album, artist or year is non-empty.
                // Example: title "Song", album "A", artist "B", no year, URI "u" gives "Song (A,
                // B) u".
                boolean needTitle = hasAlbum || hasArtist || hasYear;
                if (needTitle) {
                    String suffix = itemTitle + " (";
                    if (hasAlbum) {
                        suffix = suffix + itemAlbum;
                        if (hasArtist) {
                            suffix = suffix + ", " + itemArtist;
                        }
                        if (hasYear) {
                            suffix = suffix + ", " + itemYear;
                        }
                    } else {
                        if (hasArtist) {
                            suffix = suffix + itemArtist;
                            if (hasYear) {
                                suffix = suffix + ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                suffix = suffix + itemYear;
                            }
                        }
                    }

                    itemTitle = suffix + ")";
                }

                // The URI is appended after a space, which is added because the title is non-empty
                // on this path.
                if (item.hasUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                text = itemTitle;
            } else {
                // Without a title the URI alone is used; with neither, an empty string is
                // formatted.
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // A null item also reaches this line, giving listening_to formatted with an empty string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Exactly one of play and pause is made visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only while playing and while the service plays this playlist, so playback
        // of another list shows the play button here.
        boolean showingPlay = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist isSameAs this one; most UI
     * updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no write-settings permission exists, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Set in onCreateOptionsMenu while needsRefresh is true, otherwise null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * True when the playlist is managed by the manager service, which keeps the refresh item in
     * the menu.
     */
    private boolean needsRefresh;

    /**
     * Expanding the refresh action view serves as the progress indicator; without the menu item,
     * only the flag is set.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the flag so that a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Seeds the manager with a fresh playlist from the expander and asks it to expand the resource
     * tracks; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio246078_PlaylistManager.class);

        // Uses the same folder, source, modes and id as the synchronous build in onCreate, so both
        // paths produce playlists that match each other.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio246078/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist newPlaylist = expander.build();
        // The seed playlist is placed in the static slot before the service is started.
        Radio246078_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", R.array.Radio246078_track_files);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio246078_track_titles);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio246078_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio246078_track_types);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246078_playlist.json");
        // The manager is asked to save after expanding, which is why the expanded branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED, on an ERROR with ERROR_EXPANDING, or in
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the current playlist;
     * then restores scroll and runs the pending autoplay decision.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity three times, as context and as both listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio246078));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after the data changes.
        restoreListScroll();

        // Follows the autoplay rule of onServiceConnected: play only when the service is stopped,
        // or paused on a different playlist; an explicit track wins over the start flag.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsAudioPlaylist = playlist.isSameAs(servicePlaylist);

                boolean autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsAudioPlaylist);
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsAudioPlaylist = playlist.isSameAs(servicePlaylist);

                boolean autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsAudioPlaylist);
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here and autoPlayOnStart is not
                // touched.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Private preferences shared with other audio screens under this name; they hold PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app867202.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then the current playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // A saved name the enum does not define makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Example: no preference, no playlist, service unbound, so the result is SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Uses this activity's own preferences; with nothing saved, it scrolls to position 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Saves the scroll position, and when a playlist exists also its player state name and current
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so 0 is stored.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // can go away.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Both analytics overrides feed the base class with the type "Radio" and the localized
     * activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio246078_activity_title);
    }

    /**
     * Order matters: the control layout is inflated into the stub before buttons are looked up,
     * saved state is restored before the autoplay and load decisions, and colours are applied
     * last, once all views exist.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Must be obtained before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio246078_activity_title);

        // Forcibly set the layout here so that we can insert our music controls
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub simply has no controls, and every later lookup tolerates null.
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            placeholder.setInflatedId(View.NO_ID);
            View intViewContent = placeholder.inflate();
            if (intViewContent == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Buttons are found only after the stub is inflated, because they live in the
        // radio_controls layout.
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

        // These four views must exist in the layout, because their lookups are not checked for
        // null.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not alter the RecyclerView's size, which lets it skip full relayouts.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, while still at its initial -1.
        if (iconColor == -1) {
            iconColor = AppInfo.getAppId(this);
        }

        boolean pendingTrackInfo = false;
        // Restores dialog, title and refresh state written by onSaveInstanceState, using the same
        // keys.
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one used in onSaveInstanceState.
            lastBadHtml = instanceState.getString("LastBad7Html");
            // A non-null parcel means an info fetch was running, which forces a fresh playlist
            // load below.
            pendingTrackItem = instanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before any service broadcast.
            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that onCreateOptionsMenu can resume an animation that was running before
            // recreation.
            refreshInProgress = instanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent's track and the start flag apply only to a fresh creation; a notification
            // launch never autoplays.
            autoPlayTrack = instanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = instanceState == null && !fromNotification;

        // If the manager is not already loading, either a LOAD is requested for expandable
        // playlists or the playlist is built synchronously from resources.
        if (!Radio246078_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246078_track_types, R.array.Radio246078_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted.
                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000;
                // While track info is shown or pending, the maximum age drops to 0.
                if (showingTrackInfo || pendingTrackInfo) {
                    maxPlaylistAgeMillis = 0;
                }

                Intent loadPlaylistIntent = new Intent("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.LOAD", null, this, Radio246078_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", "Radio246078_playlist.json");
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
                startService(loadPlaylistIntent);
            } else {
                // Non-expandable playlists come straight from the four resource arrays, so no
                // manager round trip or refresh item is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio246078/radio_playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio246078_track_files,
                        R.array.Radio246078_track_titles,
                        R.array.Radio246078_track_descriptions,
                        R.array.Radio246078_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // The shuffle mode comes from getPlaylistMode while the playlist field is still
                // null, so the saved preference or the service decides it.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load already in progress, for example across recreation, is not restarted; its
            // result arrives through the receiver that onStart registers.
            if (instanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Radio246078_track_types, R.array.Radio246078_track_files);
                needsRefresh = playlistExpandable;
            }

            // Resumes the refresh indicator if that load is an expansion.
            if (Radio246078_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        // The display comes from the window service; a null display leaves the rotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 resolves colours from the theme until onToolbarSwatchReady supplies a
        // preferred one.
        this.applyThemeColors(-1);
    }

    /**
     * A defaultColor of -1 leaves the control background unchanged, while text colours are always
     * reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int preferredTextColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // preferredTextColor may be -1, which makes applyThemeColors resolve the theme colour
        // again.
        applyThemeColors(preferredTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Id of the managed progress dialog; id 2 is the track info dialog.
     */
    private static final int PROGRESS_INFO_DIALOG_ID = 3;

    /**
     * Managed dialogs are created once per id and then reused, so their contents are filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so that recreation does not reopen the
                // dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case PROGRESS_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // it anew and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_INFO_DIALOG_ID);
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
     * Runs on every showDialog, so fresh data appears each time.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Each section is shown only if its text is non-empty; otherwise its heading,
                // divider and text are hidden together.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title is replaced by the track_has_no_title string instead of
                        // hiding the section.
                        String temp = trackInfoTitle;
                        if ((temp == null) || (temp.length() == 0)) {
                            temp = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(temp);
                    }

                    // heading, line and contentText are reused for each section in turn.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(trackInfoArtist);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(trackInfoAlbum);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(trackInfoYear);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(trackInfoShoutcast);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (contentText != null) {
                            contentText.setText(trackInfoDescription);
                            contentText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out, restoring the offset saved across rotation.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Showing the progress dialog is what starts a fetch; its kind depends on the pending
            // item.
            case PROGRESS_INFO_DIALOG_ID:
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams query stream info unless the URI equals lastBadHtml, in which
                    // case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        // Returns right after starting the task; the callback created with the
                        // item reports the result.
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Radio246078$15 callback = new Radio246078$15(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // Empty shoutcast info makes showTrackInfo use only the item's own title.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    } else {
                        pendingTrackItem = audioItem;
                        Radio246078$16 callback = new Radio246078$16(this, audioItem);
                        // Asset tracks are read through a file descriptor; other tracks are
                        // fetched with HttpInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                            // Example: folder "Radio246078/radio_playlist_29" and URI "a.mp3" open
                            // "Radio246078/radio_playlist_29/a.mp3"; a null or empty folder opens
                            // the URI alone.
                            String folder = playlist != null ? playlist.folder : "Radio246078/radio_playlist_29";
                            AssetFileDescriptor fd = getAssets().openFd(
                                    (folder == null) || "".equals(folder) ? audioItem.uri
                                            : folder + "/" + audioItem.uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio246078$17(this, audioItem));
                                }
                            }
                        } else {
                            // The task is stored before execute so cancellation can reach it.
                            HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
                            trackInfoTask = httpInfoTask;
                            httpInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio246078$18(this));
                }
                break;

            default:
                break;

        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null counts as not different, so a live item without a URI shows empty info.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task first so the progress dialog's cancel handler sees no running task, then
     * posts the dialog update to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The handler was created on the main thread, so dialog changes run there even when this
        // is called from a task.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_INFO_DIALOG_ID);

                    // Empty info is recognised by identity with ShoutcastInfo.empty().
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: station title "Station" and song "Song" give "Station", two
                        // line separators, then "Song".
                        String separator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Listener counts and bitrate are formatted into localized strings, one
                        // per line; online is treated as a flag, where any non-zero value means
                        // online.
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids tell onContextItemSelected which action was chosen; groups 11 to 19 are written as
     * literals in both menu methods.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_VIEW_TRACK_INFO = 6;

    /**
     * Every entry uses the row position as its item id, which is how onContextItemSelected finds
     * the track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(AUDIO_CONTEXT_MENU_GROUP_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries need a downloadable item and a connected cache service.
            if ((item != null) && item.isDownloadable() && (audioCacheService != null)) {
                CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
                // Exactly one set appears: remove when a cached file exists, cancel while QUEUED
                // or DOWNLOADING, otherwise download-and-play plus add-to-cache.
                if (audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * The item id is the track position; -1 is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Every recognised group returns true, while unrecognised groups fall through to the base
        // class.
        if (index != -1) {
            int group = item.getGroupId();
            // Track info is handled separately below; all other groups are dispatched by the
            // switch.
            if (group != AUDIO_CONTEXT_MENU_GROUP_VIEW_TRACK_INFO) {
                switch (group) {
                    // The ringtone, notification and alarm cases use codes 1, 2 and 3 and the
                    // track position, first checking write-settings access and then storage
                    // permission.
                    case AUDIO_CONTEXT_MENU_GROUP_RINGTONE: {
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    }

                    case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    }

                    case AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    }

                    // Shares the track through a plain text ACTION_SEND intent built from
                    // buildNowPlayingText.
                    case AUDIO_CONTEXT_MENU_GROUP_SHARE: {
                        if (shareAllowed) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String sharedText = buildNowPlayingText(audioItem);
                                    // An empty text is replaced by listening_to formatted with the
                                    // app name.
                                    if (sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, iconColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }

                        break;
                    }

                    // Download the track and play it once it is cached
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Only downloadable, non-live items qualify.
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Separate request codes keep the play PendingIntent and the
                                // reload PendingIntent from matching each other.
                                int requestCode = RequestCodes.next();
                                Playlist srcPlaylist = playlist;
                                String title = audioItem.title;

                                // The play request, for track index and player type 3, is handed
                                // to the cache service to send once the download is done.
                                Intent nextIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.PLAY", null, this, AudioService.class);
                                nextIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX", index);
                                nextIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                                if (srcPlaylist != null) {
                                    // srcPlaylist is this.playlist, already checked for null
                                    // above.
                                    nextIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_ID", srcPlaylist.id);
                                }

                                nextIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_MANAGER_PREFIX", Radio246078_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    nextIntent.putExtra("com.mivorio.dev516441.app867202.extra.TITLE", title);
                                }

                                // The play intent carries a PendingIntent that asks the manager to
                                // reload the saved playlist file.
                                Intent serviceIntent = Radio246078_PlaylistManager.createLoadIntent(this, "Radio246078_playlist.json");
                                nextIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));

                                // Flags of 0 mean an existing matching PendingIntent is reused as
                                // it is.
                                PendingIntent pending = PendingIntent.getService(this, requestCode, nextIntent, 0);

                                if (pending != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // DOWNLOAD action is started with the same URI and autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pending);
                                    } else {
                                        // The application context is used for the explicit service
                                        // intent.
                                        Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    // Download the track to the device
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Unlike case 11, no autoplay is requested; without a bound
                                // service, the DOWNLOAD action is started with AUTOPLAY false.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    case 13: {
                        // Cancelling needs the bound cache service; without it, nothing happens.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;
                    }

                    // Play the track
                    case 14:
                    case 15: {
                        playTrack(index);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pause the current track
                    case 16: {
                        // Acts only when the row is the current item of the playlist the service
                        // is playing.
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }

                        break;
                    }

                    // Stop the current track
                    case 17: {
                        // Follows the same rule as pause: only the current row of the playing
                        // playlist.
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }

                        break;
                    }

                    // Reset the cached progress of the track
                    case 18: {
                        // For the current track, the player is reset as well as the cached
                        // progress; for any other track, only the progress is zeroed, which needs
                        // the cache service.
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            // Resetting the player comes before zeroing the progress.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            }

                            // The list is redrawn only if something was reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    // Remove the track from the cache
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Without a bound service, the DELETE action is started with the
                                // item's URI.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev516441.app867202.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.removeCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    // Unknown groups are left to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_INFO_DIALOG_ID);
                }
            }

            // Reached for every handled group, even when the action did nothing.
            return true;
        }

        // Also reached for item id -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Cancels any info fetch; unbinding and receivers are handled in onStop, which runs before
     * this.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Cleared so later callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances.
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base activity to set audio_main, which contains the stub and the views found
     * in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows the banner again in the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Names of the parent activity classes, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go only to the base class.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                // When access was granted and a request is still pending, the flow resumes at the
                // storage permission step.
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // When access is still denied, the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermissionAndSet and map to ringtone, notification
     * and alarm; pendingPermissionType holds the track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A denial, or an empty grant array from an interrupted request, does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; the transport buttons talk to the service only while it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play sends the playlist's current index, or 0 without a playlist, after giving
                // the service this playlist.
                case R.id.play: {
                    if (audioService != null) {
                        // The service receives this playlist before the play intent, so the index
                        // refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent stopIntent = new Intent(audioService.getPlayAction(), null,
                                Radio246078.this, audioService.getClass());
                        stopIntent.putExtra("com.mivorio.dev516441.app867202.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        stopIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);

                        startService(stopIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                // Pause and stop act on whatever the service is playing.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getPauseAction(), null,
                                Radio246078.this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio246078.this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                // When the service plays this playlist, the request goes to it; otherwise only the
                // local index moves and the list is redrawn, without any playback.
                case R.id.prev: {
                    boolean playlistIsAudioPlaylist = isPlayingPlaylist();

                    if (playlistIsAudioPlaylist) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                Radio246078.this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // Without a playlist, a toast reports the error.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio246078.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.next: {
                    boolean playlistIsAudioPlaylist = isPlayingPlaylist();

                    if (playlistIsAudioPlaylist) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                Radio246078.this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio246078.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE using getPlaylistMode, then saves the
                // choice and shows a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode currentMode = getPlaylistMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist, the cycle
                // starts from OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentMode) {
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

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; onStop
     * reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences on each start.
        audioSourceType = PodcastPreferences.getPlayerType(this);
        // The START action binds with auto-create and player type 3; the flags stop a second bind
        // while one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playTrackIntent = new Intent("com.mivorio.dev516441.app867202.audio.action.START", null,
                    Radio246078.this, AudioService.class);
            playTrackIntent.putExtra("com.mivorio.dev516441.app867202.extra.PLAYER_TYPE", 3);
            bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The flag is set right after bindService, so repeated starts do not bind twice.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev516441.app867202.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // The filter must list every action the receiver handles.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app867202.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to all three filters, so broadcasts sent with that
            // category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app867202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once, in case the service was already connected.
        updatePlaybackUi();
    }

    /**
     * Saves, cancels background work and releases bindings and receivers, so nothing updates the
     * hidden activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving.
        if (playlistExpandable && !Radio246078_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding the cache service, since the task calls it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not yet connected, because cacheBound is set at
        // bind time.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds while pending too, and clears both flags so onStart binds anew.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkRunner != null) {
            blinkRunner.stop();
        }

        // Dropped view references are looked up again on the next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Saves scroll, player state and current index each time the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate; scroll is saved only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only when a fetch is pending, so its presence tells onCreate to force a fresh
        // load.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so rotation restores the reading
        // position.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Share is shown as an action with an icon while shareMenuShown is true; the refresh item
     * stays only for managed playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to always show as an action, with its icon.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured, and an animation requested before the menu existed is
        // started now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cases that set handled to false also pass the item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat items apply only when a playlist exists, and show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Prefers the service's now-playing text and current URI, then the local current item;
            // any empty result falls back to the app name.
            case R.id.share: {
                String sharedText = "";
                // Text equal to no_track is not shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Also covers a service with no track and no local current index.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, iconColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle items change the mode, then return false so the base class also receives
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio246078.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        // The base class is consulted only when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the service and the local playlist, then stores the REPEAT_MODE preference; a
     * message toast is shown only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Loaded and expanded playlists are reset to OFF regardless of this stored value.
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, stores it, and optionally shows a
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // An unbound service means only the local playlist changes.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // getPlaylistMode reads this value first, so it decides the mode for later loads
                // and expansions.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Starts at STREAM and is overwritten from preferences in each onStart.
     */
    private PlayerType audioSourceType = PlayerType.STREAM;

    /**
     * A single static instance used by isParentReachable.
     */
    private static MivorioActivity.ReachabilityChecker sharedActivityHelper = new MivorioActivity.ReachabilityChecker();
}
