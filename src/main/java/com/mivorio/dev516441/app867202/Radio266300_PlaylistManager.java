/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other components read
 * through getCurrentPlaylist. Each request first writes its status through updateStatus, which
 * also stores it in SharedPreferences so the static isLoading, isSaving and isExpanding queries
 * can read it without a service instance. Results go out as local broadcasts whose actions share
 * the getActionPrefix prefix, and error broadcasts carry the current status name. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which flags the running loader or expander so
 * the request in progress can end early.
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

public class Radio266300_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared by every request in the
     * process; LOAD and EXPAND replace it on success, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError and the not-loaded broadcast send its name, so it must be
     * updated before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL arriving in onStartCommand; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Hold the helper of the request in progress so the main thread can cancel it; each new
     * request replaces them, and they are not cleared afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds an explicit LOAD intent; a maximum age of 0 turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.LOAD");
        intent.setClass(context, Radio266300_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads a saved playlist and returns it, or null when the file is missing or unreadable, when
     * it is stale, or when the loader is cancelled or fails. Only the stale, fresh and exception
     * paths set a status; on cancel or failure the caller's LOADING status is left in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus saveStatus = PlaylistStatus.ERROR_LOADING;

            try
            {
                // Captured before load runs, so the age is measured against the time the request
                // started, not the time reading finished.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    final long ageMillis = currentTimeMillis - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms before now,
                    // ageMillis exceeds the limit, so the result is STALE with no playlist; with
                    // maxAgeMillis 0 the check is skipped.
                    if (maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis))
                    {
                        saveStatus = PlaylistStatus.STALE;
                        updateStatus(saveStatus);
                        return playlist;
                    }

                    playlist = loader.readPlaylist(this);
                    saveStatus = PlaylistStatus.FRESH;
                    updateStatus(saveStatus);
                    // The audio service learns of the new playlist here, before onHandleIntent
                    // stores it as the current playlist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so the STATUS extra of the not-loaded
                // broadcast tells it apart from a read error.
                saveStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                saveStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            // Reached only after one of the exceptions, since every path through the try returns.
            updateStatus(saveStatus);
        }

        return playlist;
    }

    /**
     * Common prefix of every action and broadcast name this service uses.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and reports SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast. A null playlist, or a null or empty name, fails before
     * any loader is made; for a null name the error broadcast carries no filename extra.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, fileName);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void updateStatus(final PlaylistStatus status)
    {
        // Every status change in this service goes through here, which keeps the in-memory field
        // and the stored copy in step.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously on this worker thread, so
        // the status is stored before the next step or broadcast.
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager", 0);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status with
     * updateStatus first; a null filename or playlist ID is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        // EXPANDING counts as loading here, and isSaving below also counts it as saving, so both
        // return true while an expansion runs.
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        // Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the name
        // written by saveStatus back into its constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager", 0);
        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public Radio266300_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio266300_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a running or pending loader is marked
        // cancelled, while a running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is written first, so isLoading reports true from the start of the request.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
            // Without the extra, the age limit defaults to 86,400,000 ms, which is 24 hours;
            // createLoadIntent sets 0, which turns the limit off.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

            if (filename == null || "".equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation takes precedence over the result, so a playlist read just before a
            // CANCEL is discarded and CANCELLED_LOADING is reported instead.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            boolean success = (playlist != null);
            if (success)
            {
                final Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
                // sees the new playlist.
                currentPlaylist = playlist;
                localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
                localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            }
            else
            {
                final Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // The status is whatever loadPlaylist left, for example NOT_FOUND, STALE or
                // ERROR_LOADING.
                localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        }
        else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.EXPAND".equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so that a concurrent setCurrentPlaylist cannot change the source
            // partway through.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String radioId = sourcePlaylist.id;
            // Each ID defaults to 0 when its extra is missing; 0 is never a valid resource ID, so
            // getStringArray would throw Resources.NotFoundException, and callers must send all
            // four.
            final int filesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
            // An empty filename turns auto-save off; a null one does not, and savePlaylist then
            // rejects it with ERROR_SAVING.
            final boolean autoSave = "".equals(filename) ?
                    false : intent.getBooleanExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            boolean success = false;
            Playlist expandedPlaylist = null;

            // Only a CANCEL that arrived before this point is caught here; one arriving during
            // expand is seen through expander.isCancelled below.
            if (cancelled)
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else
            {
                final Resources resources = getResources();
                if (resources != null)
                {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                    if (expander != null)
                    {
                        final String[] fileNames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata is carried over from the source playlist; only the track lists
                        // come from the resource arrays.
                        expander.author = sourcePlaylist.author;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;

                        expander.expand(fileNames, titles, descriptions, trackTypes);
                        expandedPlaylist = expander.build();
                    }
                }
            }

            if (expander != null && expander.isCancelled())
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, radioId);
                return;
            }

            success = (expandedPlaylist != null);
            if (success)
            {
                updateStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, which is published just below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the source as the current one before
                    // PLAYLIST_EXPANDED goes out.
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                // An auto-save moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (autoSave)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, radioId);
            }
        }
        else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever playlist is current; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        }
        else if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs queued intents one by
            // one, so a CANCEL seen there would only take effect after the current request
            // finished.
            if ("com.mivorio.dev516441.app867202.Radio266300.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks for the service to stop; onDestroy then repeats the cancellation for any
                // loader or expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
