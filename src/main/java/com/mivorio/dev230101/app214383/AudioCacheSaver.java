package com.mivorio.dev230101.app214383;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder and answers SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This differs from AudioCacheUpdater's id, so the two services do not share a notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification shown while a cache service of this kind runs in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    /** Writes a temporary file, then renames it over the old one. */
    static synchronized void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        File tmpFile = new File(context.getFilesDir(), fileName + ".tmp");
        // A failed write leaves the old file untouched; only the .tmp file is partial.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false, not by throwing. The .tmp file then
        // remains.
        if (!tmpFile.renameTo(new File(context.getFilesDir(), fileName))) {
            throw new IOException("Unable to rename " + tmpFile);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before any intent is handled, so the service is in the foreground
        // from the start.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // With no registered map the answer is ERROR and the file is left as it is.
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
