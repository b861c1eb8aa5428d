/*
 * Background download service: each start intent carrying a source URI and target path is handled
 * on the IntentService worker thread, which fetches the file through DownloadUtils under a wifi
 * lock. Results go out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED), each copying the starting intent's extras so receivers can tell requests apart.
 * Cancel intents are acted on in onStartCommand on the main thread, which sets the volatile
 * cancelled flag and the current ProgressListener's flag; the download sees this on its next
 * progress report. fromUri and timestamp describe the request in progress so a cancel can be
 * matched to it. broadcastManager is set in onCreate and must exist before any broadcast.
 */
package com.mivorio.dev516441.app867202;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Source URI of the request being handled, compared with the URI of incoming cancel requests.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the current request, 0 when absent; a cancel with an older nonzero
     * timestamp is ignored.
     */
    private volatile long timestamp;
    /**
     * Written by onStartCommand or onDestroy on the main thread, read by the worker after
     * downloadFile returns, and reset at the start of each request.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every download, so each new listener starts with its cancel flag false.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it already exists and overwrite is false, or after a download
     * attempt; returns null when spec or filePath is null or after an IOException has been
     * reported through broadcastError.
     */
    private File downloadFile(String spec, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (spec == null || filePath == null)
            return null;

        File file = new File(filePath);
        // A directory target takes a file name guessed from the URL, e.g. spec ending in
        // "/files/report.pdf" with a directory path gives that directory plus "report.pdf".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                // This is not an IOException, so it is not caught below and propagates out of
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // An existing file is returned without any network access, and onHandleIntent then reports
        // it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Hold a wifi lock while downloading.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block fully frees
                // the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // Original extras are copied first so the FROM_URI and TO_PATH values put
                // afterwards replace any same-named keys.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", spec);
            intent.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(intent);

            // The field is set before the transfer starts so a cancel arriving meanwhile can reach
            // this listener.
            progressListener = new ProgressListener(spec, new Intent(originalIntent));
            ProgressListener listener = progressListener;
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Checks the response content type against the rejected list before any bytes are
                // written; a match is reported through the IOException path as an error broadcast.
                if (unacceptableMimeTypes != null && DownloadUtils.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.download(connection, file, listener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage(), originalIntent);
        } finally {
            // Runs on success, error and propagated exceptions alike, so the lock never outlives
            // the request.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app867202.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are fully handled in onStartCommand.
        if ("com.mivorio.dev516441.app867202.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Cleared here because the field keeps its value from the previous request in the same
        // service instance.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev516441.app867202.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev516441.app867202.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516441.app867202.extra.OVERWRITE", true);

        if (fromUri == null || filePath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, filePath, accept, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled download is reported as CANCELLED even
        // when a file object was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            // Reads the volatile field once so both extras below describe the same request.
            String fromUri = this.fromUri;
            String toPath = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev516441.app867202.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev516441.app867202.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev516441.app867202.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev516441.app867202.extra.TIMESTAMP", 0);
                // Ignore cancel requests older than the current download
                boolean doCancel = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A null uri cancels whatever is running, while an empty uri never matches; e.g.
                // with current timestamp 100, a cancel with ts 90 is ignored but ts 100, 150 or 0
                // cancels.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && doCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // The superclass also queues cancel intents for the worker, where onHandleIntent returns
        // at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for DownloadUtils.download that turns progress into PROGRESS broadcasts and passes
     * the cancel flag back to the caller.
     */
    final class ProgressListener implements DownloadUtils.DownloadCallback  {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * E.g. 100 MB total gives 5 MB, while 10 MB total or an unset total of 0 gives the 2 MB
         * floor.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, with a minimum of 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast; the return value hands the cancel
            // flag to DownloadUtils.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

    /**
     * Sends a PROGRESS broadcast with the byte counts, keeping the original extras so receivers
     * can match it to their request.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516441.app867202.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev516441.app867202.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app867202.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev516441.app867202.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
