/*
 * Runs playlist work on a background worker as an IntentService: LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Results reach
 * other components through local broadcasts and through a status string persisted in shared
 * preferences, which static helpers such as isLoading read back. The loaded or expanded playlist
 * is kept in a static field, so EXPAND and SAVE act on whatever LOAD or setPlaylist stored last.
 * CANCEL is handled on the main thread in onStartCommand so it can flag the running loader or
 * expander while the worker is busy.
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

/**
 * This service manages playlists, loading, expanding and saving.
 */
public class Radio246061_PlaylistManager extends IntentService {

    /**
     * Action names are the base prefix plus a verb; onHandleIntent and onStartCommand compare
     * against these exact strings, so intents built elsewhere must match them.
     */
    private static final String ACTION_BASE_NAME = "com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_BASE_NAME + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + "EXPAND";
    private static final String ACTION_SAVE   = ACTION_BASE_NAME + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + "CANCEL";

    /**
     * Returns the prefix shared by the action and broadcast names, without the trailing "action."
     * segment, so callers can match both kinds of name by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.";
    }
    /**
     * Extra keys use their own prefix without the Radio246061 segment; the broadcasts carry
     * filename, playlist id and status under these keys.
     */
    private static final String EXTRA_BASE_NAME = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME                = EXTRA_BASE_NAME + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_BASE_NAME + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_BASE_NAME + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_BASE_NAME + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_BASE_NAME + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_BASE_NAME + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_BASE_NAME + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID             = EXTRA_BASE_NAME + "PLAYLIST_ID";
    private static final String EXTRA_STATUS                  = EXTRA_BASE_NAME + "STATUS";

    /**
     * Static so the playlist outlives each service instance and stays reachable through
     * getPlaylist and setPlaylist when no service is running.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces and uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile  Playlist.PlaylistExpander expander;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast read it, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /** Set once a cancel request has been received. */
    private volatile boolean cancelled;

    public Radio246061_PlaylistManager() {
        super("Radio246061_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio246061_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the loaded playlist or null; on null the status is left as STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        PlaylistStatus failureStatus = PlaylistStatus.ERROR_LOADING;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the age compares the file timestamp with
                // the moment the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    Playlist playlist = null;
                    final long ageInMillis = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old,
                    // the playlist is stale and is not read; a timestamp in the future gives a
                    // negative age and also counts as stale, while maxAge 0 skips the check.
                    if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
                return null;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

            }
            setStatus(failureStatus);
        }
        return null;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Announces the outcome: PLAYLIST_SAVED on success, or the ERROR broadcast with status
     * ERROR_SAVING for a null playlist, a null or empty name, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(PlaylistStatus.SAVING);
        allSteps:
        {
            // The loader field is reused for saving, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Clearing saveStatus marks success so the failure branch below is skipped.
                saveStatus = null;
                broadcastPlaylistSaved(filename);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        if(saveStatus != null) {
            //Failure
            setStatus(saveStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the persisted copy; the static is* queries only see the persisted
     * one.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persist the status so that it can be read by other components.
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Mode 0 is a private preferences file; commit writes synchronously, so readStatus called
     * right afterwards sees the new value.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager", 0);
        if(prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These queries read the persisted status, so they work from any component with a context even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
     * with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running loader cancelled unless a save is in progress, and cancels an
     * active expander, before the service goes away.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            // Cancel loading if in progress
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one request at a time on the worker thread; each branch sets an in-progress status
     * first so the is* queries reflect it while the work runs.
     */
    @Override
    protected void onHandleIntent(final Intent startIntent) {
        if (startIntent != null) {
            final String action = startIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = startIntent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent.
                final long maxAge = startIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        final Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist stored by an earlier LOAD or setPlaylist; with none
                // it fails at once with ERROR_EXPANDING.
                final Playlist srcPlaylist = currentPlaylist;
                if(srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    PlaylistStatus failureStatus = PlaylistStatus.ERROR_EXPANDING;
                    // failureStatus stays ERROR_EXPANDING unless cancellation or success clears
                    // it; the check after the branches then reports any remaining failure with the
                    // original playlist id.
                    final String origPlaylistId = srcPlaylist.id;
                    final Playlist playlist;
                    final int filesResID = startIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = startIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID  = startIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID  = startIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = startIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename other than the
                    // empty string; a null name passes this test and is then rejected by
                    // savePlaylist.
                    boolean doSave = (!("".equals(filename)) && startIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        playlist = null;
                        return;
                    } else if (srcPlaylist != null) {
                        final Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The expander takes the id and folder of the source playlist, and
                            // folder, source and author are copied across so the expanded playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // Apply attributes from the original playlist.
                                expander.folder = srcPlaylist.folder;
                                expander.source = srcPlaylist.source;
                                expander.author = srcPlaylist.author;
                                // Expand
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancelled expander takes precedence over a built playlist, so a result
                    // produced after a cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        failureStatus = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                    else
                    if (playlist != null) {
                        failureStatus = null;
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev516441.app867202.Radio246061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace playlist
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        // The save runs within the same request, so its SAVING, SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    if(failureStatus != null) {
                        //Failure
                        setStatus(failureStatus);
                        broadcastError(null, origPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = startIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * IntentService queues intents and handles them one after another, so a CANCEL waiting in the
     * queue could not stop the running request; here, on the main thread, it sets the flag, marks
     * the loader and cancels the expander before stopSelf, and the intent still goes to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
