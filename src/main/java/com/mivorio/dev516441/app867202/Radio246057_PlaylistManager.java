/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The current playlist lives in a static
 * field: a successful load or expand sets it, and the expand and save actions read it. Each status
 * change is also written to private SharedPreferences, so the static isLoading-style helpers can
 * query it from any ContextWrapper. A cancel intent arrives on the main thread through
 * onStartCommand and sets volatile flags. The worker checks those flags after a load or expand
 * finishes.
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

public class Radio246057_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and kept for as long as the class is loaded, so a save intent needs
     * an earlier load, expand or setCurrentPlaylist call to have something to write.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread but marked cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile; savePlaylist and loadPlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private static final String packagePrefix = "com.mivorio.dev516441.app867202.Radio246057.PlaylistManager.";
    private static final String preferencesFilename = "com.mivorio.dev516441.app867202.Radio246057.PlaylistManager";
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last setStatus value; onDestroy and the broadcast extras read it
     * without touching SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * All four actions share packagePrefix, which getActionPrefix exposes to callers that match
     * actions by prefix.
     */
    public static final String expandAction = packagePrefix + "action.EXPAND";
    public static final String loadAction = packagePrefix + "action.LOAD";
    public static final String saveAction = packagePrefix + "action.SAVE";
    public static final String cancelAction = packagePrefix + "action.CANCEL";

    /**
     * Key under which setStatus stores the enum constant's name().
     */
    private static final String statePropertyName = "STATUS";

    public static final String broadcastPlaylistLoaded = packagePrefix + "broadcast.PLAYLIST_LOADED";
    public static final String broadcastPlaylistNotLoaded = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcastPlaylistExpanded = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String broadcastPlaylistSaved = packagePrefix + "broadcast.PLAYLIST_SAVED";
    public static final String broadcastError = packagePrefix + "broadcast.ERROR";

    /**
     * Extras use their own prefix, so senders and receivers must use these constants rather than
     * building keys from packagePrefix.
     */
    public static final String extraFilename = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME";
    public static final String extraPlaylistFilesResId = "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID";
    public static final String extraPlaylistTitlesResId = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extraPlaylistDescriptionsResId = "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extraPlaylistTrackTypesResId = "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extraPlaylistId = "com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extraStatus = "com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS";
    /**
     * A long in milliseconds; when it is absent a load uses one day, and zero or a negative value
     * turns the staleness check off.
     */
    public static final String extraMaxAge = "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extraSaveAfterExpanding = "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio246057_PlaylistManager() {
        super("Radio246057_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio246057_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it reports the last status written by
     * whichever instance ran, with EXPANDING counted as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isLoading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isSavingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return isSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise valueOf turns the stored name
     * back into a constant, which works because saveStatus only stores name() values.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(statePropertyName)) {
                String name = preferences.getString(statePropertyName, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return Radio246057_PlaylistManager.packagePrefix;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, since every broadcast
        // method sends through it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write can finish; a pending or running load is
        // only flagged CANCELLED here.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning())
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; in each branch the first setStatus call makes the new state
        // visible through readStatus before the slow work starts.
        if (intent != null) {
            String action = intent.getAction();
            if (loadAction.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraFilename);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(extraMaxAge, (24 * 60 * 60 * 1000));
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // The flags are checked only after loadPlaylist returns, so a playlist that
                    // was read in full is still dropped if a cancel came in while it was loading.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached when the playlist is stale, missing, failed or unreadable; the
                        // broadcast carries whatever status loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                        return;
                    }
                }
            } else if (expandAction.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;
                    // All four resource ids must be supplied: a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int fileResId = intent.getIntExtra(extraPlaylistFilesResId, 0);
                    int titleResId = intent.getIntExtra(extraPlaylistTitlesResId, 0);
                    int descrResId = intent.getIntExtra(extraPlaylistDescriptionsResId, 0);
                    int typeResId = intent.getIntExtra(extraPlaylistTrackTypesResId, 0);

                    String filename = intent.getStringExtra(extraFilename);
                    boolean shouldSave = false;
                    // A null filename passes this test (!"".equals(null) is true), but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false)) {
                        shouldSave = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current playlist's id, folder,
                            // author, category and image URL; only the track arrays come from
                            // resources.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.folder);
                            if (expander != null) {
                                String[] playlistFiles = resources.getStringArray(fileResId);
                                String[] playlistTitles = resources.getStringArray(titleResId);
                                String[] playlistDescriptions = resources.getStringArray(descrResId);
                                String[] playlistTrackTypes = resources.getStringArray(typeResId);
                                expander.author = existingPlaylist.author;
                                expander.category = existingPlaylist.category;
                                expander.imageUrl = existingPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // expand may return after cancel() has been called from another thread, so the
                    // cancel check comes before the result is used.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastPlaylistExpanded makes the
                        // expanded playlist the current one before receivers hear of it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(playlistId, expandedPlaylist);
                        if (shouldSave) {
                            // The status then goes EXPANDED, SAVING and finally SAVED or
                            // ERROR_SAVING, and a separate saved or error broadcast follows the
                            // expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (saveAction.equals(action)) {
                // The status is set before the save starts so that onDestroy sees SAVING and does
                // not cancel the write.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(extraFilename);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            } else if (cancelAction.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The only success path returns early; a null playlist, a null or empty filename and an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist saveplaylist, String saveFilename) {
        if ((saveplaylist != null) && (saveFilename != null) && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so a cancel intent during the save targets
            // this loader.
            loader = new Playlist.PlaylistLoader(saveplaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The clock is read before load, so the file's age is measured from the start of
            	// the load.
            	long ageOfFile = System.currentTimeMillis();
                loader.load(this, filename);
                // The status is not changed here, so a failed or cancelled load leaves it at
                // LOADING.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    return newPlaylist;
                }
                ageOfFile -= loader.timestamp;
                // Example: the load starts at 1,000,000,000 and the file's timestamp is
                // 900,000,000, giving an age of 100,000,000 ms; that exceeds the default
                // 86,400,000, so the result is STALE and null. A negative age (a timestamp ahead
                // of the clock) is also stale, and maxAge 0 skips the check.
                if ((maxAge > 0) && ((ageOfFile < 0) || (ageOfFile > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // The field and the stored value are updated together, so the in-process and cross-context
        // views agree.
        saveStatus(statePropertyName, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart by this status name, for example CANCELLED_LOADING or
        // ERROR_EXPANDING; the filename and id are added only when they are known.
        intent.putExtra(extraStatus, status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        intent.putExtra(extraFilename, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(broadcastPlaylistLoaded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast goes out, so a receiver that
            // calls getCurrentPlaylist gets the one just loaded.
            setCurrentPlaylist(playlist);
            intent.putExtra(extraFilename, filename);
            intent.putExtra(extraPlaylistId, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(broadcastPlaylistExpanded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            // The id comes from the expanded playlist, which was built with the same id as the
            // playlist it expanded.
            intent.putExtra(extraPlaylistId, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcastPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFilename, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(loadAction, null, context, Radio246057_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // A max age of 0 turns off the staleness check, so a load started this way accepts a file
        // of any age.
        intent.putExtra(extraMaxAge, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, which lets a cancel reach a
        // running loader or expander instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (cancelAction.equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and on the worker thread it reaches the
        // action branch that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
