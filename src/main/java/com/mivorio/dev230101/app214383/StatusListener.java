/*
 * Callback for a cached file's state changing, identified by its file name.
 */
package com.mivorio.dev230101.app214383;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheItemState state);
}
