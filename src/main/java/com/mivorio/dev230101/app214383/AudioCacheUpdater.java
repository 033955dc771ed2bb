package com.mivorio.dev230101.app214383;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has open
 * (AUDIO_CACHE_FILENAME): the map registered under that name, or else the file's content, gets KEY
 * marked cached and DOWNLOADED with PATH's file name and is saved. Answers SAVED with the request's
 * extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no broadcast is sent.
        if (!"com.mivorio.dev230101.app214383.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // If no map is registered under the name, the file is read; a missing file starts an
            // empty map with the service's capacity.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Only the file's name is stored. getFilePath joins it with the shared download
            // folder, so PATH must lie in that folder.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // On a registered map this also notifies its status listener.
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            broadcast = new Intent("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.SAVED");
            // SAVED carries every extra of the request. Both answers get KEY and PATH below.
            broadcast.putExtras(intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast = new Intent("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.KEY", key);
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
