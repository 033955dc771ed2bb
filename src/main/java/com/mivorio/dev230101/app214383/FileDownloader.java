/*
 * An IntentService that runs download requests one at a time on a worker thread. onHandleIntent
 * reads the request extras and calls downloadFile, which resolves the destination, holds a Wi-Fi
 * lock, broadcasts DOWNLOADING and runs DownloadManager.download with a DownloadProgressListener
 * that broadcasts PROGRESS. Cancel requests reach onStartCommand on the main thread and set the
 * shared volatile cancelled flag and the listener's stopped flag, so onHandleIntent reports
 * CANCELLED instead of DOWNLOADED. Whenever there is a request intent, each broadcast carries a
 * copy of its extras.
 */
package com.mivorio.dev230101.app214383;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its state (downloading,
 * progress, downloaded, cancelled, error) with local broadcasts. A cancel
 * request carrying a timestamp older than the current download's timestamp
 * is ignored.
 */

public class FileDownloader extends IntentService {
    
    /**
     * Assigned in onCreate, which the service runs before any onStartCommand or onHandleIntent, so
     * every broadcast helper depends on that having happened.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread and
     * onStartCommand reads or writes them on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; cancellation and onDestroy reach the running download through
     * its stopped flag.
     */
    DownloadProgressListener progressListener;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Returns the destination file after a successful download, or the existing file when
     * overwrite is false. It returns null when fromUri or toPath is null, or after an IOException
     * has been broadcast as ERROR.
     */
    @android.support.annotation.Nullable
    private File downloadFile(@android.support.annotation.Nullable final String fromUri, final String toPath,
                              @android.support.annotation.Nullable String acceptHeader,
                              @android.support.annotation.Nullable final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File destination = new File(toPath);
            // For example, if the name guessed from the URI is report.pdf, the destination becomes
            // that directory plus report.pdf.
            if (destination.isDirectory()) {
                // If toPath is a directory, a file name is guessed from the source URI, and an
                // IllegalArgumentException is thrown when none can be found.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                
                destination = new File(destination, filename);
            }
            // This early return skips the DOWNLOADING broadcast and the download itself, and
            // onHandleIntent then reports the existing file as DOWNLOADED unless the request was
            // cancelled.
            if (!overwrite && destination.exists()) { return destination; }
            // acquire a Wi-Fi lock for this download so that the WiFi is not disabled if the user turns the screen off
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            // The finally block releases the lock on both success and IOException.
            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock no matter how often
                    // it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If the lock cannot be acquired, the exception is only printed and the
                        // download goes ahead without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toFile = destination.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) { broadcast.putExtras(intent.getExtras()); }
                broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", toFile);
                broadcastManager.sendBroadcast(broadcast);
                
                // The listener gets its own copy of the request intent and uses its extras in
                // every PROGRESS broadcast.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                DownloadManager.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);
                return destination;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // The isHeld check skips release when acquire failed or the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }
    
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) { broadcast.putExtras(intent.getExtras()); }
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) { broadcast.putExtras(intent.getExtras()); }
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // avoid processing any more commands
        // or listening for more progress events
        this.cancelled = true;
        // Setting stopped makes the next reportProgress send nothing and return true to the
        // download loop.
        if (progressListener != null) {
            progressListener.stopped = true;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // These are stored in fields before validation so that a cancel arriving on the main
        // thread can match this URI and timestamp. A missing timestamp reads as 0, which turns off
        // the age check in onStartCommand.
        this.fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev230101.app214383.extra.TIMESTAMP", 0L);
        
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypesArray = intent.getStringArrayListExtra("com.mivorio.dev230101.app214383.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true and an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, mimeTypesArray, overwrite, intent);
        // Cancellation wins: CANCELLED is sent even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        
        // A null file sends no DOWNLOADED broadcast; when it came from an IOException, ERROR has
        // already been sent.
        if (file != null) {
            String toFile = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) { broadcast.putExtras(intent.getExtras()); }
            broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", toFile);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev230101.app214383.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev230101.app214383.extra.TIMESTAMP", 0L);
                boolean canCancel = true;
                // A zero on either side skips the check. For example, a cancel stamped 100 cannot
                // stop a download stamped 200, but one stamped 300 can.
                if (cancelTimestamp != 0L && this.timestamp != 0L && cancelTimestamp < this.timestamp) {
                    // a request with an older timestamp
                    // does not cancel downloads for a given URI
                    // with a newer timestamp
                    canCancel = false;
                }
                // Because && binds tighter than ||, a null URI cancels whatever is running and
                // ignores the timestamp. Otherwise the URI must be non-empty, equal the current
                // one and pass the timestamp check; an empty string never cancels.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && canCancel) {
                    // Cancel current file download
                    this.cancelled = true;
                    if (progressListener != null) {
                        progressListener.stopped = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // stopSelf leads to onDestroy, which sets the same cancelled and stopped flags
                    // again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    final class DownloadProgressListener implements DownloadListener {
        
        private String fromUri;
        private Intent intent;
        
        /**
         * Stays 0 until setTotalBytes is called, so getBufferSize then falls back to its floor.
         */
        private long totalBytes;
        
        volatile boolean stopped;
        
        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }
    
        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, with a floor of 2097152. A 100,000,000-byte file gives
            // 5,000,000, and a 10,000,000-byte file gives 500,000, which is raised to 2097152.
            // Casting double to int saturates, so a very large product gives Integer.MAX_VALUE.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }
        
        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!stopped) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) { broadcast.putExtras(intent.getExtras()); }
                broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev230101.app214383.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev230101.app214383.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return stopped;
        }
    
        @Override
        public final void setTotalBytes(long totalBytes) {
            // The value is used both by getBufferSize and as TOTAL_BYTES in each PROGRESS
            // broadcast.
            this.totalBytes = totalBytes;
        }
    }
    
}
