package com.mivorio.dev230101.app214383;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers the map with
 * AudioCacheService.registerCache under the file name, then answers LOADED, FILE_NOT_FOUND or
 * ERROR. A map already registered under that name is merged into the loaded one first, so its
 * entries are not lost. With MERGE_AND_DELETE, AudioCacheService folds the loaded map into its
 * current one.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // No delete listener is set, so entries trimmed while reading lose their files without any
        // report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // FileNotFoundException is caught before IOException, so a missing file is told apart
            // from a damaged one.
            AudioCacheMap map = read(this, fileName);
            AudioCacheMap registered = AudioCacheService.getCache(fileName);
            if (registered != null) {
                // For keys both maps hold, merge's rule applies: the registered entry wins unless
                // only the loaded one is persistent.
                map.merge(registered);
            }
            AudioCacheService.registerCache(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Listeners match on the action suffix. The extras echo the request, so a listener can
        // tell which file was meant and whether to merge.
        Intent broadcast = new Intent("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev230101.app214383.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
