/*
 * Declares the operations a client uses on the audio cache, each keyed by a track's uri: starting
 * a download, or one only when missing, deleting the cached copy, and querying an entry's state
 * and file path.
 */
package com.mivorio.dev230101.app214383;

import android.app.PendingIntent;

/**
 * What a client of the audio cache calls.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadIfMissing(String fromUri);

    boolean deleteCached(String fromUri);

    boolean isCached(String fromUri);

    boolean hasItem(String fromUri);

    String getFilePath(String fromUri);

    CacheItem getCacheItem(String fromUri);
}
