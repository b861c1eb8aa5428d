/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is stored in a volatile field and in private SharedPreferences, so static
 * helpers such as isLoading can query it from any ContextWrapper. Results go out as in-process
 * local broadcasts that carry the filename, the playlist id or the status name. The latest loaded
 * or expanded playlist is kept in a static field that other classes reach through
 * getCurrentPlaylist and setCurrentPlaylist, and AudioService is told about it before each loaded
 * or expanded broadcast. A CANCEL intent is acted on in onStartCommand, on the main thread, by
 * flagging the running loader or expander.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio246084_PlaylistManager extends IntentService
{
    /**
     * Name of the SharedPreferences file that holds the persisted status under the STATUS key;
     * readStatus and saveStatusPref both use it, so the static queries see what the worker thread
     * last wrote.
     */
    static final String PREFS_NAME = "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager";

    private static final String STATUS = "STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance for as long as the process lives;
     * onHandleIntent replaces it after a successful load or expand, and ACTION_SAVE writes
     * whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read or
     * changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent; the load and expand paths check it after their work finishes
     * and report a CANCELLED status instead of a result.
     */
    private volatile boolean cancelled;

    public Radio246084_PlaylistManager() {
        super("Radio246084_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist accept a
     * stored playlist of any age, overriding the one-day default that onHandleIntent would
     * otherwise apply.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Radio246084_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app867202.Radio246084.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading too, so callers treat an expansion in progress as the playlist
     * not being ready yet.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet. Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(name);
        }
        return s;
    }

    /**
     * Does nothing if the preferences or the editor are null. commit() writes synchronously on the
     * calling thread, so the new value is on disk before the following broadcast goes out.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) {
            return;
        }
        e.putString(key, status.name());
        e.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupts a pending or running load on destroy, but not while SAVING, because
        // savePlaylist reuses the loader field for the save and that write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms (24 hours) applies only when the extra is absent;
            // createLoadIntent always sets it to 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            // A null or empty filename is rejected before any loader is created; the error
            // broadcast carries ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loadPlaylist returns, so a playlist that was read
            // before CANCEL arrived is still discarded and reported as CANCELLED_LOADING.
            boolean notLoaded = cancelled || ((loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()));
            if (notLoaded) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success; a failed or stale load
                    // leaves the previous one in place.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The receiver reads the reason from the status that loadPlaylist set, for example
                // STALE or NOT_FOUND.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured before expansion, so every error broadcast on this path names the
            // playlist that was being expanded, not the result.
            String originalPlaylistId = p.id;

            final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test, because "".equals(null) is false. With the flag
            // set, savePlaylist then receives null and reports ERROR_SAVING.
            final boolean saveAfterExpand = !"".equals(saveFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(p.id, p.folder);
                    if (expander != null) {
                        // Resource ids default to 0 when their extras are absent; all four arrays
                        // are passed together to the expander built from the current playlist's id
                        // and folder.
                        String[] files = res.getStringArray(filesRes);
                        String[] titles = res.getStringArray(titlesRes);
                        String[] descriptions = res.getStringArray(descriptionsRes);
                        String[] trackTypes = res.getStringArray(trackTypesRes);
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a CANCEL that reaches the expander mid-run discards
            // newPlaylist instead of publishing it.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is updated before the broadcast and before currentPlaylist is
                // replaced, so it already has the new playlist when receivers react.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpand) {
                    savePlaylist(newPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist; if that is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, saveFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of the queued work, which
        // is why cancellation is flagged here instead of in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // CANCEL is still passed to the superclass, so it is queued, and onHandleIntent ignores it
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus s = null;
        // Stored in the field, not kept local, so onStartCommand and onDestroy can mark it
        // CANCELLED while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured against a time taken before load(). For example, with maxAge
                    // 86400000 and a timestamp two days old, age is 172800000, which exceeds
                    // maxAge, so the status becomes STALE and null is returned. A timestamp later
                    // than now gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        s = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                s = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            }
        }

        // s stays null on success and when the loader was cancelled or failed without an
        // exception; in those cases the status set earlier is kept.
        if (s != null) {
            setStatus(s);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the given playlist in a loader to write it; this replaces the loader field, which
        // is why onDestroy skips cancelling it while SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Every status change goes to both the field and SharedPreferences, keeping the instance and
     * the static queries in agreement.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so one error action can cover loading, expanding, saving and
        // cancellation; the filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
