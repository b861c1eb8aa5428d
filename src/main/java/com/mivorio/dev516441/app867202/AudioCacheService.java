/*
 * Runs an Android service that owns the active AudioCacheMap of downloaded audio, starts
 * FileDownloader for new items, and saves or restores maps through AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Requests arrive as start intents or as direct calls
 * through the binder. Results come back as local broadcasts, which four inner receivers handle by
 * updating item state and re-broadcasting under the AudioCache action names. Maps pass between
 * services by name through the static cachesByName index, and loadingFileName and savingFileName
 * allow one load and one save per name at a time. A foreground notification stays up while
 * foregroundCount is above zero; when the last counted download ends, changes newer than the last
 * completed save are saved.
 */
package com.mivorio.dev516441.app867202;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev516441.app867202.AudioCacheMap.EvictionListener;
import com.mivorio.dev516441.app867202.CacheItem.CacheState;
import com.mivorio.dev516441.app867202.FileDeleteTask.DeleteCallback;
import com.mivorio.dev516441.app867202.TrackInfoLoader.StatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of downloaded audio files in an AudioCacheMap, downloads files through FileDownloader
 * and loads and saves the cache through the loader, saver and updater services.
 */
public class AudioCacheService extends Service implements TrackInfoLoader
{
    /**
     * Static index from cache file name to map, shared by every instance and by the static
     * putCache and getCache. It is created on the first putCache and is a ConcurrentHashMap, so it
     * supports concurrent access.
     */
    private static Map<String,AudioCacheMap> cachesByName;
    /**
     * Name of the file the current map belongs to, empty until a file is chosen. It is compared
     * with the AUDIO_CACHE_FILENAME extra of downloader broadcasts to decide whether a result
     * belongs to currentCache.
     */
    private String currentFileName;
    /**
     * A file name whose load waits for the save in progress. The saver receiver starts its loader
     * after SAVED, CANCELLED or ERROR and then clears it; empty means nothing is waiting.
     */
    private String pendingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification. Each download call increments it,
     * and a counted download that finishes, is cancelled or fails decrements it. It is clamped at
     * zero, and reaching zero saves pending changes and removes the notification.
     */
    private int foregroundCount;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasUnsavedChanges,
     * so any status change after the last completed save marks the map dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs whose download was started here or reported as started, and has not yet been seen to
     * end. The field is null rather than empty when nothing is pending, and isPendingDownload and
     * every removal site handle that.
     */
    private Set<String> pendingDownloads;
    /**
     * Names of the file being loaded or saved right now, or empty when idle. startLoader and
     * startSaver skip a repeat request for the same name, and the receivers ignore broadcasts for
     * other names.
     */
    private String loadingFileName;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE folds a secondary file
     * into the current map; an ordinary load only counts when it is for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // Merge loads come from requestLoad and are not tracked in loadingFileName, so
                    // they are accepted for any file other than the current one.
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCacheAndDelete(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // setCurrentFile runs while loadingFileName still equals fileName. If it
                        // finds no published map and creates one, its startLoader call is
                        // therefore skipped instead of starting a second load of the same file.
                        // Clearing loadingFileName before this call would allow that second load.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                // Only the load this service is tracking is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                // A secondary file that is missing is remembered in shared preferences, so
                // requestLoad does not ask for it again. A missing tracked file is reported as a
                // generic error instead.
                if (intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                // Errors while loading a file for merging are dropped; only the tracked load
                // reports an error.
                if (!intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in savingFileName. Every outcome
     * frees the save slot and then starts any load waiting in pendingFileName, so that load runs
     * only after the save has ended one way or another.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for currentCache when its
     * AUDIO_CACHE_FILENAME matches currentFileName or the URL is already in the current map;
     * otherwise it belongs to the map of another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file "a" was current reports cacheName "a". If the
            // active file has since switched to "b", isCurrentCache is false here.
            boolean isCurrentCache = (cacheName != null && cacheName.equals(currentFileName));
            if ("com.mivorio.dev516441.app867202.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    // The same membership test guards every downloader action, so URLs unknown to
                    // the current map are ignored here, apart from the DOWNLOADED hand-off to the
                    // updater below.
                    if (isCurrentCache || currentCache.contains(fromUrl))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.TO_PATH");
                        currentCache.setStatus(fromUrl, CacheState.DOWNLOADING);
                        // The URL may already have been added by download; the set keeps only one
                        // entry per URL.
                        addPendingDownload(fromUrl);
                        broadcastDownloading(fromUrl, toPath);
                    }
                }
            }
            if ("com.mivorio.dev516441.app867202.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrentCache || currentCache.contains(fromUrl))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.TO_PATH");
                        currentCache.setDownloaded(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels inside the downloader broadcast; if
                        // it has been cancelled, sending it fails and the failure is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // This must be read before the URL is removed from pendingDownloads below;
                        // otherwise a download for another file would never release its foreground
                        // count.
                        boolean wasPending = isCurrentCache || isPendingDownload(fromUrl);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        if (wasPending)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentCache)
                    {
                        // The download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.TO_PATH");
                        // The updater gets every original extra, including AUTOPLAY and
                        // AUTOPLAY_INTENT, plus the cache name, key and path. It is started with
                        // startForegroundService, and AudioCacheUpdaterReceiver handles the
                        // broadcasts that carry the same KEY.
                        if (cacheName != null && cacheName.length() > 0
                                && fromUrl != null && fromUrl.length() > 0
                                && toPath != null && toPath.length() > 0)
                        {
                            Intent saveIntent = new Intent("com.mivorio.dev516441.app867202.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUDIO_CACHE_FILENAME", cacheName);
                            saveIntent.putExtra("com.mivorio.dev516441.app867202.extra.KEY", fromUrl);
                            saveIntent.putExtra("com.mivorio.dev516441.app867202.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrentCache || currentCache.contains(fromUrl))
                    {
                        long progress = intent.getLongExtra("com.mivorio.dev516441.app867202.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev516441.app867202.extra.TOTAL_BYTES", 0);
                        // The notification text is the last path segment of TO_PATH. For
                        // "/music/cache/track.mp3", lastIndexOf('/') is 12, so substring(13) gives
                        // "track.mp3". A path with no separator is shown whole, and a missing path
                        // shows an empty line.
                        String title = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.TO_PATH");
                        if (title == null)
                        {
                            title = "";
                        }
                        else
                        {
                            final String path = title;
                            int pos = path.lastIndexOf('/');
                            // A backslash is tried only when the path has no forward slash at all.
                            if (pos < 0) pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                            {
                                pos++;
                                title = path.substring(pos);
                            }
                        }
                        // Reuses the shared builder and the same id as startForeground, so each
                        // update replaces the foreground notification instead of adding a second
                        // one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrentCache || currentCache.contains(fromUrl))
                    {
                        currentCache.setStatus(fromUrl, CacheState.CANCELLED);
                        // Only downloads reported for the current file, or still counted as
                        // pending, release the foreground count; any other URL only has its status
                        // changed.
                        if (isCurrentCache || isPendingDownload(fromUrl))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrentCache || currentCache.contains(fromUrl))
                    {
                        currentCache.setStatus(fromUrl, CacheState.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded as the FILE extra by the
                        // one-argument broadcastErrorMessage. Otherwise a generic error with an
                        // empty FILE extra is sent.
                        String message = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(message);
                        else
                            broadcastError();
                        if (isCurrentCache || isPendingDownload(fromUrl))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file that is not
     * current. SAVED, CANCELLED and ERROR release the foreground count only for URLs still in
     * pendingDownloads. A URL that FileDownloaderReceiver has already cleared is therefore not
     * counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // The DOWNLOADED broadcast goes out whether or not the URL was pending; only
                    // the count release depends on it.
                    if (isPendingDownload(fromUrl))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isPendingDownload(fromUrl))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isPendingDownload(fromUrl))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each call must be matched by exactly one decrement, either in stopForegroundNotification or
     * in a receiver, because stopForeground runs only when the count reaches zero.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * On the last release, unsaved changes are saved before stopForeground(true) removes the
     * notification. The clamp keeps extra releases from pushing the count below zero.
     */
    private void stopForegroundNotification()
    {
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Folds the map that a merge load published for fileName into the current state. The current
     * items are merged into the loaded map, which then becomes currentCache and is published under
     * currentFileName. The file itself is deleted in the background and marked not found. Returns
     * false, changing nothing, for an empty name, the current file, or a name with no published
     * map.
     */
    private boolean mergeCacheAndDelete(String fileName)
    {
        boolean deleted = false;
        if (fileName != null && !fileName.isEmpty() && !fileName.equals(currentFileName))
        {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null)
            {
                if (cache != null)
                {
                    // The adopted map gets this service's listeners, so its later evictions and
                    // status changes are broadcast and tracked as unsaved changes.
                    cache.evictionListener = this.evictionListener;
                    cache.statusListener = cacheStatusListener;
                    if (cache != currentCache && currentCache != null)
                    {
                        // Current items go into the loaded map rather than the other way round,
                        // and the loaded map object becomes current.
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    putCache(currentFileName, currentCache);
                }
                File f = getFileStreamPath(fileName);
                String path = f.getAbsolutePath();
                if (f.exists())
                {
                    // The delete runs asynchronously and its result is not used. The not-found
                    // mark below is written regardless, so requestLoad will not ask for this file
                    // again even if the delete fails.
                    new FileDeleteTask(new DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean result)
                        {
                            // Nothing to do once the merged cache file is gone
                        }
                    }).execute(path);
                }
                markNotFound(this, fileName);
                deleted = true;

                if (fileName != null && fileName.length() > 0)
                {
                    // The merged map now lives under currentFileName, so the entry under the
                    // deleted file's own name is removed.
                    if (cachesByName != null)
                        cachesByName.remove(fileName);
                }
            }
        }
        return deleted;
    }

    /**
     * Receives evictions from every map this service adopts. A removed file is broadcast as
     * DELETED; a failed delete is broadcast as an error naming the URL and the path.
     */
    private EvictionListener evictionListener = new EvictionListener() {
        @Override
        public void onEvicted(String fromUrl, String toPath, boolean deleted)
        {
            if (deleted)
                broadcastDeleted(fromUrl, toPath);
            else
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Must stay after evictionListener: Java runs field initializers from top to bottom, so the
     * listener is already assigned when this map is built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
    /**
     * Every item status change in the current map passes through here. It bumps lastChangeTime so
     * the map counts as unsaved, re-broadcasts STATUS_CHANGE, and forwards the change to
     * statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String path, CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(path, status);
            if (statusListener != null)
                statusListener.onStatusChanged(path, status);
        }
    };

    /**
     * Exposes DEFAULT_CACHE_SIZE to the package; it is the value passed to each AudioCacheMap this
     * service creates.
     */
    static int defaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Both names start empty rather than null, so string comparisons against them work before any
     * file is chosen.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        pendingFileName = "";
    }

    /**
     * Publishes cache under fileName, or removes the entry when cache is null; null or empty names
     * are ignored. Maps reach the loader and the saver this way, since their intents from this
     * service carry only a file name.
     */
    public static void putCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<>();
            if (cachesByName != null)
            {
                if (cache != null)
                    cachesByName.put(fileName, cache);
                else
                    cachesByName.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been published, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cachesByName != null)
            map = cachesByName.get(fileName);
        return map;
    }

    private static final int DEFAULT_CACHE_SIZE = 1024;

    // Loads the given cache file so it is merged into the current cache and then deleted
    public final void requestLoad(String fileName)
    {
        // Expects a non-null name. Names already marked not found, and the current file, are
        // skipped, so a file that was merged or found missing is not requested again.
        if (fileName.length() > 0)
        {
            boolean notFound = isNotFound(fileName);
            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FILENAME", fileName);
                loadIntent.putExtra("com.mivorio.dev516441.app867202.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Reads the flag stored under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences; the result is false when the flag was never set.
     */
    private boolean isNotFound(String fileName)
    {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
                notFound = settings.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Static so that it works with any Context. apply() updates the in-memory preferences at once
     * and writes to disk later, so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * loadingFileName is set before the loader starts. A repeat call for the same file is then
     * ignored until the loader receiver clears the name on LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR.
     */
    final void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    /**
     * Publishes the map under fileName before starting the saver, so the name in the intent
     * resolves to this map through getCache. A request is dropped while a save of the same name is
     * running. A request for another name replaces savingFileName, and from then on only that
     * name's result is handled.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            i.putExtra("com.mivorio.dev516441.app867202.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Makes fileName's map current. A published map is adopted, given this service's listeners,
     * and, when merge is true, receives the old current items. Without one, a fresh map is
     * created, merged from the old one if asked, published, and filled from disk by starting a
     * load.
     */
    private void setCurrentFile(String fileName, boolean merge)
    {
        AudioCacheMap newCache = getCache(fileName);

        // Without a published cache for this file, start with a new one (holding the current
        // items when merging) and load it from disk
        if (newCache == null)
        {
            AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
            currentCache.statusListener = cacheStatusListener;
            if (merge && oldCache != null)
                currentCache.mergeFrom(oldCache);
            putCache(fileName, currentCache);
            startLoader(fileName);
        }
        else
        {
            newCache.evictionListener = this.evictionListener;
            newCache.statusListener = cacheStatusListener;
            if (merge && currentCache != null && newCache != currentCache)
            {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Optional outside observer of item status changes, called after the STATUS_CHANGE broadcast;
     * null means no observer.
     */
    private StatusListener statusListener;

    /**
     * Saves only when a change is newer than the last completed save. For example, a change at
     * 5000 ms and a save at 4000 ms start a new save. A second call before SAVED arrives is
     * dropped by startSaver's same-name check.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }

    /**
     * Clients bind to this instance through ServiceBinder. Returning true from onUnbind makes
     * Android call onRebind when clients bind again after all of them have unbound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
        // importance with no lights, vibration or badge keeps progress updates quiet; notification
        // channels exist only from Android O.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel audioChannel = new NotificationChannel(
                    "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // A null map or the AudioCacheMap.Null sentinel is replaced. The map then gets the status
        // listener that all change tracking depends on.
        if (currentCache == null || currentCache == AudioCacheMap.Null)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered with the local broadcast manager only once. The matching
        // in-progress name is reset, so no stale load or save is expected.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev516441.app867202.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev516441.app867202.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Unregisters all four receivers and then saves any unsaved changes. The current map is
     * detached from its listeners and dropped, after which the accessors return their empty
     * fallbacks.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents. START does nothing beyond keeping the service started. SAVE_CACHE
     * and LOAD_CACHE fall back to the current file when no name is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED skips a map with no unsaved changes. START_NOT_STICKY tells Android not to
     * recreate the service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (!action.equals("com.mivorio.dev516441.app867202.AudioCache.action.START"))
        {
            if (action.equals("com.mivorio.dev516441.app867202.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                    fileName = currentFileName;
                if (!intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    saveCache(fileName);
            }
            else if (action.equals("com.mivorio.dev516441.app867202.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                    fileName = currentFileName;
                startLoader(fileName);
            }
            else if (action.equals("com.mivorio.dev516441.app867202.AudioCache.action.SET_ITEM"))
            {
            }
            else if (action.equals("com.mivorio.dev516441.app867202.AudioCache.action.DOWNLOAD"))
            {
                download(
                        intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("com.mivorio.dev516441.app867202.AudioCache.action.DELETE"))
            {
                String fromUrl = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                removeCachedFile(fromUrl);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Sends a generic AudioCache ERROR with an empty FILE extra. Listeners for this action also
     * receive both message variants below.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Puts the message text itself in the FILE extra. The two-argument form instead uses
     * ERROR_MESSAGE for the text and FILE for the name.
     */
    void broadcastErrorMessage(String message)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILE", message);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILE", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status is sent by its enum name, so receivers can turn it back with CacheState.valueOf.
     */
    void broadcastStatus(String fileName, CacheState status)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILE", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns false for a null URL, and whenever nothing is pending, because the set is null then.
     */
    final boolean isPendingDownload(String fromUrl)
    {
        boolean pending = pendingDownloads != null && fromUrl != null;
        if (pending)
            pending = pendingDownloads.contains(fromUrl);
        return pending;
    }

    /**
     * Reports that download found an existing local copy and started no download.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUrl, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUrl, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUrl, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUrl);
        i.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String fileName)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev516441.app867202.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev516441.app867202.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. Each caller overwrites the content text and progress it needs, so
     * values left by an earlier use remain until they are replaced. setOnlyAlertOnce stops
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Switches the active cache file. It expects a non-null name and ignores an empty name or the
     * current file. The first file chosen takes over the items gathered so far. A later switch
     * publishes and saves the old map first, then adopts the new file's map without merging, so
     * items stay with the file they were added under.
     */
    public final void switchFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Put current cache back to index and save it before switching
                putCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Starts one download into the current cache. Returns true when the URL is already pending,
     * already has an existing cached file, or a download was queued. Returns false when there is
     * no map or URL, or caching is disabled. The foreground count is raised on entry and lowered
     * on every exit except the queued one; for that path the receivers release the count when the
     * download ends.
     */
    public final boolean download(String urlString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(urlString))
            return true;
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (currentCache != null && urlString != null && urlString.length() > 0)
        {
            // A recorded path whose file no longer exists falls through and is downloaded again.
            if (!overwrite && currentCache.hasCachedFile(urlString))
            {
                String toPath = currentCache.getCachedPath(urlString);
                File downloadCache = new File(toPath);
                if (downloadCache.exists())
                {
                    currentCache.setStatus(urlString, CacheState.READY);
                    broadcastAlreadyInCache(urlString, toPath);
                    stopForegroundNotification();
                    return true;
                }
            }

            // With caching disabled nothing is queued; the count is released below and false is
            // returned.
            boolean saveToCache = CachePreferences.isCacheEnabled();
            if (saveToCache)
            {
                currentCache.setStatus(urlString, CacheState.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                // The new path is stored on the item before the downloader starts, and TO_PATH is
                // read back from the map, so both hold the same value.
                String toPath = currentCache.createPath(urlString);
                currentCache.setPath(urlString, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", urlString);
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", currentCache.getCachedPath(urlString));
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY", autoplay);
                // Tags the download with the current file, so FileDownloaderReceiver can route the
                // result even if the current file changes before the download finishes.
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only bypasses
                // the already-cached check above.
                downloadIntent.putExtra("com.mivorio.dev516441.app867202.extra.OVERWRITE", false);
                ArrayList<String> mimetypes = new ArrayList<String>();
                mimetypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev516441.app867202.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                startService(downloadIntent);
                // The URL is marked pending only after the downloader has been started. A later
                // download call for the same URL then returns true at once, without touching the
                // foreground count.
                addPendingDownload(urlString);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string when the service has no current map, as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        String path = "";
        if (currentCache != null)
            path = currentCache.getDirectory();
        return path;
    }

    /**
     * Deletes the cached copy of mediaKey, if there is one, and marks the item as ready again.
     * @param mediaKey url of the cached item
     */
    public final boolean removeCachedFile(String mediaKey)
    {
        // Returns true as soon as caching is enabled and a cached entry exists, before any
        // asynchronous delete has finished. The outcome arrives later as a DELETED or error
        // broadcast.
        if (currentCache != null && mediaKey != null && mediaKey.length() > 0
                && CachePreferences.isCacheEnabled() && currentCache.hasCachedFile(mediaKey))
        {
            final String path = currentCache.getCachedPath(mediaKey);
            final String fromUri = mediaKey;
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    new FileDeleteTask(new DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean deleted)
                        {
                            // currentCache is read when the callback runs, so the update goes to
                            // whichever map is current at that moment.
                            if (deleted)
                            {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // A recorded path with no file behind it is simply reset, and no broadcast is
                    // sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. When FileDownloader answers with
     * CANCELLED, FileDownloaderReceiver sets the status and releases the foreground count.
     */
    public final void cancelDownload(String url)
    {
        if (currentCache != null && url != null && url.length() > 0)
        {
            CacheState status = currentCache.getStatus(url);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.mivorio.dev516441.app867202.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev516441.app867202.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev516441.app867202.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * This accessor and the ones below fall back to CacheItem.empty(), false or an empty string
     * when the service has no map; the setters do nothing then.
     */
    public final CacheItem getCacheItem(String url)
    {
        return currentCache != null ? currentCache.getItem(url) : CacheItem.empty();
    }

    public final boolean isItemReady(String url)
    {
        return currentCache != null ? currentCache.contains(url) : false;
    }

    public final boolean hasCachedFile(String url)
    {
        return currentCache != null ? currentCache.hasCachedFile(url) : false;
    }

    public final String getCachedPath(String url)
    {
        return currentCache != null ? currentCache.getCachedPath(url) : "";
    }

    public final String getFilePath(String url)
    {
        return currentCache != null ? currentCache.getFilePath(url) : "";
    }

    public final void setItemAvailable(String url, boolean available)
    {
        if (currentCache != null)
            currentCache.setDownloaded(url, available);
    }

    public final void setItemState(String url, CacheState state)
    {
        if (currentCache != null)
            currentCache.setStatus(url, state);
    }

    public final void setItemProgress(String url, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(url, progress);
    }

    public final void updateItem(String url, int progress, CacheState state)
    {
        if (currentCache != null)
            currentCache.update(url, progress, state);
    }

    /**
     * Created on first use. ArraySet keeps each URL once, so adds from both download and the
     * DOWNLOADING broadcast leave a single entry.
     */
    private void addPendingDownload(String fromUrl)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUrl);
    }

    /**
     * Queues a download without overwrite or autoplay; the return value is the one from download.
     */
    public final boolean enqueueDownload(String url)
    {
        return download(url, false, false, null);
    }
}
