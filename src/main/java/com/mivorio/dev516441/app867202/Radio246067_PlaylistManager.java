/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can poll it through the static isLoading,
 * isSaving and isExpanding helpers. Each outcome is reported as a local broadcast. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, so
 * LOAD (or setCurrentPlaylist) must come first. CANCEL is caught on the main thread in
 * onStartCommand, which flags the running loader and expander through volatile fields.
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

public class Radio246067_PlaylistManager extends IntentService {

    /**
     * Every action string this class matches begins with this prefix; the extra keys use a shorter
     * prefix without the Radio246067 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.";
    }

    /**
     * Set by the worker thread and read by onStartCommand and onDestroy on the main thread, hence
     * volatile; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared across service instances; written by a successful LOAD or EXPAND and read by EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by a CANCEL intent and never cleared within this instance; the worker checks it
     * after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with the status left as the caller set it when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long latestModTime = System.currentTimeMillis();
            loader.load(this, filePath);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long fileAge = latestModTime - loader.timestamp;
                // A maxAge of zero or less skips the check. Example: now 100000 and file timestamp
                // 40000 give an age of 60000, fresh under the default 86400000; a timestamp later
                // than now gives a negative age and counts as stale.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    public Radio246067_PlaylistManager() {
        super("Radio246067_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.LOAD", null, context, Radio246067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filePath);
        // A max age of zero turns the staleness check off, so a load from this intent accepts a
        // file of any age.
        intent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader and expander while
        // onHandleIntent is still busy with an earlier intent. The cancel intent still goes to
        // super and is queued, where onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // A null or empty path, or a null playlist, is rejected before any loader is made; the
        // error broadcast leaves out the file name when it is null.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent fIntent = new Intent();
        fIntent.setAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_SAVED");
        fIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(fIntent);
    }

    /**
     * Keep this before any broadcastError call, since that broadcast reads the status field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the static getters see the new status as soon as
                // this returns.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filePath, String playlistId) {
        Intent fIntent = new Intent();
        fIntent.setAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.ERROR");
        fIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(fIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by saveStatus and returns UNKNOWN when none is stored; it needs
     * only a ContextWrapper, not a running service.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled; a running or pending load is.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filePath = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
            // The 24-hour default (86400000 ms) applies only when the intent has no MAX_AGE extra;
            // createLoadIntent always sets zero.
            long maxAge = intent.getLongExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            Playlist newPlaylist;
            if (filePath != null && !"".equals(filePath)) {
                newPlaylist = loadPlaylist(filePath, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
                return;
            }
            // Checked after loadPlaylist returns: a cancel during loading overrides any result,
            // even a loaded playlist, which is dropped without updating currentPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
                return;
            }

            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent fIntent = new Intent();
                    fIntent.setAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    fIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filePath);
                    fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(fIntent);
                }
            } else {
                // A null result without a cancel: the STATUS extra tells why, such as STALE,
                // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed.
                Intent fIntent = new Intent();
                fIntent.setAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                fIntent.addCategory(Intent.CATEGORY_DEFAULT);
                fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.STATUS", status.name());
                fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME", filePath);
                broadcastManager.sendBroadcast(fIntent);
            }
        } else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Saved now so the error broadcasts after expansion report the id of the playlist
            // being expanded.
            String playlistId = currentPlaylist.id;
            // Each of the four ids must name a string-array resource; the default 0 names none,
            // and getStringArray throws for an unknown id.
            int entriesId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILES_RES_ID", 0);
            int labelsId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filePath = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
            boolean saveFlag = false;
            // A null path passes this test; if saving is then requested, savePlaylist rejects it
            // with ERROR_SAVING.
            if (!"".equals(filePath)) {
                saveFlag = intent.getBooleanExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                newPlaylist = null;
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                    if (expander != null) {
                        String[] tracks = res.getStringArray(entriesId);
                        String[] titles = res.getStringArray(labelsId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] typeItems = res.getStringArray(typesId);

                        expander.description = currentPlaylist.description;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        newPlaylist = expander.expand(tracks, titles, descriptions, typeItems).build();
                    }
                }
            }
            // The expander may be cancelled from onStartCommand while expand runs; in that case
            // the result is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent fIntent = new Intent();
                    fIntent.setAction("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    fIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is swapped before the broadcast, so receivers calling
                    // getCurrentPlaylist get the expanded playlist.
                    currentPlaylist = newPlaylist;
                    fIntent.putExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(fIntent);
                }

                // Saving runs after the expanded broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (saveFlag) {
                    savePlaylist(newPlaylist, filePath);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever currentPlaylist holds; when it holds nothing, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filePath = intent.getStringExtra("com.mivorio.dev516441.app867202.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filePath);
        } else if ("com.mivorio.dev516441.app867202.Radio246067.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
}
