/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * a PlaylistLoader and checks its age, EXPAND builds a larger playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is the hand-off between steps: a successful load or expand replaces it, and
 * expand and save read it, so expand and save have nothing to work on until a playlist is in
 * place. The status field is only changed through setStatus, which also persists the status to
 * shared preferences so the static isLoading, isSaving and isExpanding can query it from any
 * context. A CANCEL intent is acted on in onStartCommand, on the caller's thread, by flagging and
 * cancelling the loader or expander in flight.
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

public class Radio266301_PlaylistManager
	extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX, which is a
	 * different string, so receivers should match on these constants rather than rebuild the
	 * names.
	 */
	private static final String INTENT_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX  = "com.mivorio.dev516441.app867202.PlaylistManager.";
    private static final String ACTION_LOAD   = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME     = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS       = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Milliseconds; a value of 0 or less turns the age check off, and when the extra is absent
     * onHandleIntent falls back to 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; if the filename is absent
     * altogether, savePlaylist receives null and reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this process see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /**
     * This preferences file holds the single STATUS key, whose value is a PlaylistStatus name
     * written by setStatus and read back by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app867202.Radio266301.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent runs on the service's worker thread while onStartCommand and
     * onDestroy read state on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD it handles
     * ends as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can flag the running
     * operation as cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue drains;
     * an EXPAND or SAVE handled by a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Generates an intent to trigger an asynchronous load into the playlist manager.
     * The playlist's age is not checked.
     * @param context The context the intent is created for.
     * @param filename The file to load.
     * @return The action intent.
     */
    static Intent loadIntent(Context context, String filename) {
        // An explicit intent for this service; the max age of 0 is what makes loadPlaylist skip
        // the age test, since without this extra onHandleIntent would apply the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio266301_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * data is fresh enough; every other outcome returns null and leaves a status for the caller to
     * report. When the loader is cancelled or fails without throwing, no status is set here, so
     * the LOADING status set by onHandleIntent remains.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Captured before the load, so the age is measured from the moment the read
                // started rather than from when it finished.
                long now = System.currentTimeMillis();

                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE with null returned; a negative
                    // age, meaning a timestamp in the future, is also STALE unless maxAge is 0 or
                    // less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio side is handed the playlist here, before onHandleIntent checks
                        // for cancellation, so it can receive a playlist even when the load is
                        // then reported as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Public so other components can build or match the action and broadcast names; it is also
     * called during static initialisation to set INTENT_PREFIX.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev516441.app867202.Radio266301.PlaylistManager.";
    }

    /**
     * Seeds the playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist, a null filename or an empty filename before touching the file
     * system; those cases, like an IOException from the write, fall through to the single
     * ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String outputFile) {
        boolean hasSaved = false;
        if (playlist != null && outputFile != null && !"".equals(outputFile)) {
            // SAVING is what stops onDestroy from cancelling this loader while the write is in
            // progress.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and replaces the store field, so cancellation
            // paths see this saving loader rather than an earlier load.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, outputFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(outputFile);
                    hasSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!hasSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        }
    }

    /**
     * Updates the field first and then persists it, so the in-memory and stored status agree
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String outputFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, outputFile);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a component calling readStatus right after sees
                // the new value; it runs on the worker thread for every call made from
                // onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which failure occurred; the filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio266301_PlaylistManager() {
        super("Radio266301_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand runs.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; valueOf accepts only exact
     * PlaylistStatus names, which is what setStatus stores.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A save in progress is allowed to finish, while a pending or running load is flagged
     * cancelled; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // loadIntent passes 0, which disables the age check; other senders that omit the extra
            // get 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600 * 1000);
            Playlist playlist = null;
            // A missing or empty filename fails immediately without creating a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);  // returns with status set as follows
                                                            //  stale - load was ok, but playlist is too old
                                                            //  fresh = load was ok and playlist is recent (or loading ignored freshness)
                                                            //  not found = load didn't find file
                                                            //  error loading = load experienced IO exceptions

                if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    // A loaded playlist becomes the current one and is announced with its filename
                    // and id; a null result is announced as NOT_LOADED with the status left by
                    // loadPlaylist, such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader was cancelled or failed without throwing.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //  Nothing was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Any of the three cancellation sources leads here, even when a playlist was
                    // read and already passed to the audio side.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set before any work, so isLoading and isSaving both report true until the expand
            // finishes.
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the current playlist, which this branch later replaces with
            // the expanded output.
            Playlist input = currentPlaylist;
            if (input != null) {
                String playlistId = input.id;
                // Each of the four ids is passed straight to getStringArray below, so all four
                // must name string-array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename plus SAVE_AFTER_EXPANDING true saves the output; an empty
                // filename disables saving even when the flag is true.
                boolean saveAfterExpanding = !"".equals(outputFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist output = null;
                // A CANCEL received earlier by this instance stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, input.id);
                    return;
                } else {
                    if (input != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // expand runs on this thread.
                            expander = new Playlist.PlaylistExpander(input.id, input.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                //  carry over the source playlist's properties
                                expander.author = input.author;
                                expander.category = input.category;
                                expander.description = input.description;
                                expander.imageUrl = input.imageUrl;
                                
                                // A cancel arriving during expand and build is checked immediately
                                // afterwards, before the output is used.
                                output = expander.expand(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked first, so an output built before the cancel is discarded
                // rather than published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (output != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio side receives the expanded playlist before it becomes current and
                    // before the broadcast goes out.
                    AudioService.onPlaylistExpanded(output);

                    if (output != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A SAVE received after this point writes the expanded version rather than
                        // the loaded one.
                        currentPlaylist = output;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Runs in the same intent, so the status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(output, outputFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing filename ends as ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the queued work; stopSelf then ends the service once the worker
     * finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
