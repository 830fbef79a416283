package com.Velvilia.djbulanbintangoffline;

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

/**
 * Downloads run one at a time on the IntentService worker thread; cancellation arrives through
 * onStartCommand on the main thread, so shared state is volatile.
 */
public class FileDownloader extends IntentService {
    // Intent extra keys for request properties:
    // *MANDATORY* The spec of the file to download, MUST be a URL to a file.
    public static final String EXTRA_FROM_URI = "com.sampledev.djbulanbintangoffline.extra.FROM_URI";
    // *MANDATORY* The path to save the file to/as, a directory or a filename.
    public static final String EXTRA_TO_PATH = "com.sampledev.djbulanbintangoffline.extra.TO_PATH";
    // *OPTIONAL* Comma-separated list of MIME-types.
    public static final String EXTRA_ACCEPT_HEADER = "com.sampledev.djbulanbintangoffline.extra.ACCEPT_HEADER";
    // *OPTIONAL* True if existing file should be overwritten. If omitted, existing file is overwritten.
    public static final String EXTRA_OVERWRITE = "com.sampledev.djbulanbintangoffline.extra.OVERWRITE";
    // *OPTIONAL* List of MIME-types that are not acceptable in response. Null if unacceptable types unknown.
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampledev.djbulanbintangoffline.extra.UNACCEPTABLE_MIME_TYPES";
    // *OPTIONAL* Timestamp for the request, for implementing "latest wins" policy. If omitted, 0 is used.
    public static final String EXTRA_TIMESTAMP = "com.sampledev.djbulanbintangoffline.extra.TIMESTAMP";
    // Actions
    private static final String ACTION_CANCEL = "com.sampledev.djbulanbintangoffline.FileDownloader.action.CANCEL";
    // Intent broadcast action types
    public static final String BROADCAST_DOWNLOADING = "com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.sampledev.djbulanbintangoffline.FileDownloader.broadcast.DOWNLOADED";
    // Intent broadcast keys for result:
    // The originating request uri, if known.
    public static final String EXTRA_REQUEST_URI = "com.sampledev.djbulanbintangoffline.extra.FROM_URI";
    // Error message to go with error broadcast.
    public static final String EXTRA_ERROR_MESSAGE = "com.sampledev.djbulanbintangoffline.extra.ERROR_MESSAGE";
    // Progress and total represent at least current progress, total bytes may be 0 if not known.
    public static final String EXTRA_PROGRESS_BYTES = "com.sampledev.djbulanbintangoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.sampledev.djbulanbintangoffline.extra.TOTAL_BYTES";
    LocalBroadcastManager broadcastManager;
    // Download state/info
    private volatile boolean cancelled;
    // Set once onStartCommand has broadcast CANCELLED, so the worker does not broadcast it again.
    private volatile boolean cancelBroadcast;
    private volatile String sourceUri;
    private volatile long timestamp;
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file from the provided URI, using default settings.
     * This method blocks current thread until download is complete.
     *
     * @param fromUri       Provide the URI to the file that is to be
     *                      downloaded.
     * @param toPath        The full path or parent folder to download the
     *                      file to.
     * @param acceptHeader  Comma-separated list of MIME types to accept,
     *                      eg. text/plain,text/html
     * @param bad_types     List of content types that are known to be
     *                      unacceptable.
     * @param overwrite     True to overwrite existing file.
     * @param originalIntent Intent used as template for broadcasts during download
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> bad_types, boolean overwrite, Intent originalIntent) {
        // Stays null on any IOException, which tells the caller no file was produced.
        File toFile = null;
        if (fromUri != null && toPath != null) {
            File to = new File(toPath);
            // A directory target gets a filename guessed from the URI; a missing filename throws
            // IllegalArgumentException, which the IOException handler does not catch.
            if (to.isDirectory()) {
                // Provided "toPath" is a directory, append a filename guessed from the URI.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, filename);
            }
            // With overwrite off, an existing file is returned as-is and a DOWNLOADED broadcast
            // still follows, with no network access.
            if (!overwrite && to.exists()) {
                // Target file already exists, and overwrite NOT set.
                return to;
            }

            // Prepare WiFi for use
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                // Hold WiFi lock during download
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally fully frees the lock
                    // regardless of acquire count.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // Some devices may refuse the lock; the download then continues without
                        // it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Broadcast download start
                String toPathName = to.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Copies every request extra so receivers can correlate broadcasts with their
                    // request; explicit extras put afterwards take precedence.
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toPathName);
                broadcastManager.sendBroadcast(downloadingIntent);

                // A fresh reporter per download; onDestroy and cancel requests set its flag to
                // stop the transfer loop.
                reporter = new ProgressReporter(fromUri, new Intent(originalIntent));

                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // Open connection and save the response to the target file
                HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // A null connection skips saving yet still returns the target path as if
                // downloaded.
                if (connection != null) {
                    if (bad_types != null && DownloadHelper.isUnacceptableContentType(connection, bad_types)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadHelper.saveTo(connection, to, reporter);
                }
                toFile = to;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Clean up WiFi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent);
        }
        cancelledIntent.putExtra(EXTRA_REQUEST_URI, uri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String uri, String errorMsg, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_REQUEST_URI, uri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the active reporter as cancelled so a running transfer stops
        // at its next progress callback.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // cancellation is handled in onStartCommand
            return;
        }
        // sourceUri and timestamp are stored in fields so a later cancel request can be matched
        // against the current download.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri != null && toPath != null) {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptable, overwrite, intent);
            // A download cancelled mid-transfer reports CANCELLED even if a file was partly or fully
            // written: here when onDestroy cancelled it, from onStartCommand for a cancel request.
            if (!cancelled) {
                if (file != null) {
                    String filePath = file.getAbsolutePath();
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtras(intent.getExtras());
                    downloadedIntent.putExtra(EXTRA_REQUEST_URI, sourceUri);
                    downloadedIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(downloadedIntent);
                }
            } else if (!cancelBroadcast) {
                broadcastCancelled(sourceUri, intent);
            }
        } else {
            // Missing mandatory URI or path yields an ERROR broadcast with a generic message.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean tsIsSame = true;
                // A timestamp of 0 on either side disables the age check. Example: current 200,
                // cancel 150 is ignored as aimed at an older request; cancel 250 is honoured.
                if (ts != 0 && timestamp != 0) {
                    if (ts < timestamp) {
                        // Attempt to stop old download, ignore it
                        tsIsSame = false;
                    }
                }
                // By precedence this reads null || (matchingUri && tsIsSame): a null URI cancels
                // regardless of timestamp, and an empty string never matches.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(sourceUri)) && tsIsSame) {
                    // A null cancelUri cancels any download, otherwise it must match the current download URL.
                    cancelBroadcast = true;
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents also reach super and are queued to onHandleIntent, which passes over them.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressReporter implements DownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Reports roughly every 5% of the total but at least every 2 MiB. Example: 100 MB
            // total gives 5 MB; an unknown total of 0 gives 2,097,152 bytes.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long current) {
            if (!cancelled) {
                FileDownloader.this.broadcastManager.sendBroadcast(createProgressIntent(this.fromUri, current, this.totalBytes, this.originalIntent));
            }
            // Returning true tells the download loop to stop; after cancellation no more progress
            // is broadcast.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    // Helpers

    private Intent createProgressIntent(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        return progressIntent;
    }
}
