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

/**
 * Runs LOAD, EXPAND and SAVE jobs one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand() on the main thread, so it reaches a job that is already running.
 * Each status change is written to shared preferences so other components can read it through the
 * static helpers.
 */
public class Radio246078_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand() and
     * onDestroy() read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // Set to true in onStartCommand() on a cancel action.

    /**
     * Results are reported only through local broadcasts, so receivers must register with the same
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The currently-loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Action names below start with this prefix. Extra keys use a shorter prefix without the
     * Radio246078 segment, so this one does not build them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.";
    }

    public Radio246078_PlaylistManager() {
        super("Radio246078_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called when the service is started. In other words, when we've received a command to do
        // something, e.g. expand the playlist.

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.CANCEL".equals(action)) {
                // If we've received a cancel intent, lock in the cancellation flag. Once set,
                // there's no going back, and we will eventually stop processing.
                cancelled = true;

                if (playlistLoader != null) {
                    // Mark the loader as cancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Cancel the expander.
                    playlistExpander.cancel();
                }

                // Any currently running job checks the flag and cancels itself.

                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it for onHandleIntent(); that
        // branch does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because playlistLoader also holds the loader used
        // for saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called when there is a pending intent.

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist from the given file.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent. createLoadIntent()
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // Null and empty names both end in ERROR_LOADING, and no load is attempted.
                if (fileName != null && !("".equals(fileName))) {
                    // Try to load the playlist.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist loaded just as
                    // CANCEL arrived is dropped and not cached.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null) {
                        // Playlist not loaded properly.

                        // Broadcast the problem.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist() left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the loader failed or was cancelled
                        // without an exception.
                        broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Playlist loaded properly.
                        if (playlist != null) {
                            // Broadcast the loading. The playlist itself is not sent; it is kept
                            // in the static cache.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache the playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            // The static cache was set before this send, so a receiver calling
                            // getCurrentPlaylist() finds the new playlist.
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // No file name given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the given playlist, using entries retrieved from the given resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Try to get a cached playlist if it exists.
                final Playlist playlist = currentPlaylist;

                // EXPAND works only on a playlist already cached by a LOAD or by
                // setCurrentPlaylist(). Without one it reports ERROR_EXPANDING with neither file
                // name nor id.
                if (playlist != null) {
                    final String id = playlist.id;

                    // All four resource ids must be supplied. A missing one stays 0, which
                    // getStringArray() cannot resolve.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra(
                            "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test because "".equals(null) is false.
                    // savePlaylist() then rejects it with ERROR_SAVING.
                    final boolean shouldSave = !("".equals(fileName)) && intent.getBooleanExtra(
                            "com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist fullPlaylist = null;

                    if (cancelled) {
                        // We've been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the problem.
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // A cached playlist exists, so we can build the full playlist.

                            // Create a new playlist expander instance. It will do the hard work.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.folder);

                            if (playlistExpander != null) {
                                // Get the entries from the resource arrays.
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                // Build the full playlist.
                                fullPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // This is checked before fullPlaylist, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // If we've been cancelled...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast the problem.
                        broadcastError(null, id);
                    }
                    else if (fullPlaylist != null) {
                        // We have a full playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(fullPlaylist);

                        if (fullPlaylist != null) {
                            // Broadcast the expansion. The playlist itself is not sent; it is kept
                            // in the static cache.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache the playlist.
                            currentPlaylist = fullPlaylist;
                            broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID",
                                    fullPlaylist.id);
                            // As with LOAD, the cache holds the expanded playlist before receivers
                            // hear of it.
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the playlist now it's been expanded.
                        if (shouldSave) {
                            // This runs after the EXPANDED broadcast, so receivers may learn of
                            // the expansion before the file is written. The status then moves
                            // through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(fullPlaylist, fileName);
                        }
                    }
                    else {
                        // Something wasn't created properly, so broadcast this as an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast the problem.
                        broadcastError(null, id);
                    }
                }
                else {
                    // No cached playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.SAVE".equals(action)) {
                // Save the given playlist to the specified file.
                setStatus(PlaylistStatus.SAVING);

                // Try to get a cached playlist if it exists.
                final Playlist playlist = currentPlaylist;

                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");

                // Saves whatever is cached when this intent is handled. A null cache or null file
                // name yields ERROR_SAVING.
                savePlaylist(playlist, fileName);
            }
            else if ("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Load the playlist from the local file with the given name.
     *
     * @param fileName            The file with playlist data inside.
     * @param maxAgeMilliseconds  The maximum age in ms before the playlist data counts as stale.
     *                            Set to zero or negative to disable the check.
     * @return                    The new playlist, if successful. Null otherwise.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        // The playlist being built.
        Playlist playlist = null;

        // Create a new playlist loader instance. It is kept in a field so that it can be cancelled.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load(), so the time spent reading the file is not counted in the
                // age.
                final long timeNow = System.currentTimeMillis();

                // Load the playlist data from the file.
                playlistLoader.load(this, fileName);

                // A loader that is cancelled or has failed without throwing leaves playlist null
                // and the status at LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The loader hasn't been cancelled, and didn't fall over.
                    final long age = timeNow - playlistLoader.timestamp;
                    // A negative age means the stored timestamp is in the future, and it also
                    // counts as stale. Example: with max age 86400000 and data written 25 hours
                    // ago, age is 90000000, so the result is STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // Data is too old.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast the problem.
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Create a new playlist loader instance holding the playlist to be saved.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) return;

            try {
                // The field now points at this saving loader, so a later CANCEL or onDestroy()
                // acts on it. onDestroy() leaves it alone while the status is SAVING.
                playlistLoader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Broadcast the problem.
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        // Broadcast an intent to confirm that the playlist has been saved.
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must treat both as
     * optional. STATUS is always present.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast an intent to report the problem.
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field is updated before the preference write, so status.name() in later broadcasts
     * reflects this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Try to save the status.
        saveStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is stored before the job's
     * next step. The stored value stays until the next setStatus(), even across process restarts.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev516441.app867202.Radio246078.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, and isSaving() counts it too, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf() throws for a name that is no
     * enum constant, so renaming a PlaylistStatus constant breaks reading values stored under the
     * old name.
     */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivorio.dev516441.app867202.Radio246078.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Max age 0 disables the staleness check, so a playlist loaded through this intent is never
     * reported STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246078.PlaylistManager.action.LOAD",
                null, context, Radio246078_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
