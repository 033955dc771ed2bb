package com.mivorio.dev230101.app214383;

/**
 * One entry of an AudioCacheMap: the downloaded file's name (inside the cache directory), the
 * item's state, whether a downloaded file is kept for it, and a progress value.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    public boolean isPersistent;
    public int progress;

    /**
     * A fresh item on each call, never a shared instance, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy, so changing the copy's state or progress leaves this item untouched.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.isPersistent = isPersistent;
        item.progress = progress;
        return item;
    }
}
