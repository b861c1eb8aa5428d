/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load goes through loadPlaylist and its age check. An expand builds a new playlist from four
 * string-array resources on top of the static current playlist. A save writes a playlist through a
 * PlaylistLoader. Every status change goes both into a volatile field and into shared preferences,
 * so isLoading, isExpanding and isSaving can read it from other components, while a cancel intent
 * is caught in onStartCommand before it reaches the work queue.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio246065_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app867202.Radio246065.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false, so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * getter and setter; the loaded and expanded broadcast helpers replace it on success.
     */
    private static Playlist currentPlaylist = null;

    private static String getActionLoad() {
        return ACTION_PREFIX + "action.LOAD";
    }

    private static String getActionSave() {
        return ACTION_PREFIX + "action.SAVE";
    }

    private static String getActionCancel() {
        return ACTION_PREFIX + "action.CANCEL";
    }

    private static String getActionExpand() {
        return ACTION_PREFIX + "action.EXPAND";
    }

    private static String getBroadcastError() {
        return BROADCAST_PREFIX + "ERROR";
    }

    private static String getBroadcastPlaylistLoaded() {
        return BROADCAST_PREFIX + "PLAYLIST_LOADED";
    }

    private static String getBroadcastPlaylistNotLoaded() {
        return BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    }

    private static String getBroadcastPlaylistExpanded() {
        return BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    }

    private static String getBroadcastPlaylistSaved() {
        return BROADCAST_PREFIX + "PLAYLIST_SAVED";
    }

    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app867202.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any file that loads is treated as
     * fresh; without this extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionLoad(), null, context, Radio246065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio246065_PlaylistManager() {
        super("Radio246065_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is under way, so destroying the service does
        // not cut a save short; an expander that is pending or running is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the calling thread because onHandleIntent runs queued
            // intents one after another, so a cancel placed behind a long load would only be seen
            // after that load ended; the intent still goes to super, but onHandleIntent has no
            // branch for it.
            if (getActionCancel().equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionLoad().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when
                // the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and wins over any playlist
                    // that was loaded, so the caller gets an error broadcast carrying
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                        // The status extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist, or still LOADING if the loader
                        // reported failure without throwing.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getBroadcastPlaylistNotLoaded());
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (getActionExpand().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copying the static field into a local keeps this run working on one playlist
                // even if another thread replaces currentPlaylist meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist;
                boolean saveAfterExpanding;
                String filename;
                String playlistId = playlist.id;

                newPlaylist = null;
                // All four ids must name string arrays; a missing extra defaults to 0, and
                // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename passes this test,
                // and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and folder.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The repeat and shuffle modes are carried over to the expanded
                            // playlist.
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled expander wins over a built playlist, so nothing is handed to
                // AudioService or saved in that case.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. currentPlaylist
                    // switches to the new one inside broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                    // Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (getActionSave().equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist currently is; if that is null or the filename
                // is missing or empty, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, sends the
     * saved broadcast and returns early. A failed precondition or an IOException falls through to
     * ERROR_SAVING and an error broadcast that carries the filename when one was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so the new status is stored before the worker moves on and
     * other components reading it see the change at once.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private static final String PREFIX = "com.mivorio.dev516441.app867202.Radio246065.PlaylistManager";

    /**
     * Returns UNKNOWN when nothing has been stored; stored strings come from name() in saveStatus,
     * so valueOf maps them back to the same constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra lets receivers tell a cancellation from a failure; filename and playlist id
     * are added only when non-null, so an expand error carries just the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(getBroadcastError());
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(getBroadcastPlaylistLoaded());
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist while handling the broadcast already gets the loaded playlist.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(getBroadcastPlaylistExpanded());
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for a loaded playlist: the static field points at the expanded
            // playlist before receivers hear about it.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(getBroadcastPlaylistSaved());
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * minTimestamp is compared with the file's age in milliseconds. With 86,400,000, a file saved
     * 2 hours earlier has an age of 7,200,000, which is FRESH and is read and handed to
     * AudioService; one saved 30 hours earlier is STALE, and null is returned. A value of 0 or
     * less accepts any age, while a timestamp in the future gives a negative age and counts as
     * stale.
     */
    private Playlist loadPlaylist(final String filename, long minTimestamp) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistFile != null) {
            try {
                // now is taken before loading, so time spent in load does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (minTimestamp <= 0 || (age >= 0 && age <= minTimestamp)) {
                        loadedPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
}
