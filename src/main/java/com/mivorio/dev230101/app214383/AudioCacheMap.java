package com.mivorio.dev230101.app214383;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records, keyed by the item's uri, oldest first. It holds at most capacity entries:
 * a new entry pushes out the oldest one, and that entry's file is deleted.
 * Methods are synchronized because the map is read and written from background threads too.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileName, String fullPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder downloads go to, shared by all maps; set from a Context by setDirectory. */
    private static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order is kept, not access order, so the first entries are the oldest. Putting a
     * key again does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to the app's external files folder "audio", or to "audio" in the files folder
     * when there is no external storage.
     */
    static void setDirectory(Context context) {
        File dir = context.getExternalFilesDir("audio");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Callers hold the lock. Adding a key may trim other entries and delete their files.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The key just added is spared, so the returned item is still in the map.
            trim(key);
        }
        return item;
    }

    /** Removes the oldest entries (never keep) while over capacity. */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The loop also ends when the iterator runs out, so with capacity 0 the kept key alone
        // stays.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (keep == null || !keep.equals(entry.getKey())) {
                it.remove();
                // Only entries with a file name whose file exists are deleted and reported. The
                // listener gets the entry's key first and the full path second.
                if (item.fileName != null && item.fileName.length() > 0) {
                    File file = new File(directory, item.fileName);
                    if (file.exists()) {
                        boolean success = file.delete();
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(entry.getKey(), file.getAbsolutePath(), success);
                        }
                    }
                }
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The lock is released before setStatus, so the status listener is never called while the map
     * is locked.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheItemState state) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setStatus(key, state);
    }

    /** The status listener hears of every change of state. */
    public void setStatus(String key, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change is reported: setting the same state twice notifies once.
            changed = item.state != state;
            item.state = state;
        }
        // The field is read once, so the null check and the call see the same listener.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isPersistent;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).isPersistent = cached;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the stored entry outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The full path of the entry's file, "" when it has none. */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The last path segment of the uri, with a hash of the whole uri before its extension, so
     * different uris never share a file: "http://host/a/track.mp3" gives "track_1a2b3c4d.mp3".
     */
    public String createFileName(String uri) {
        String name = uri;
        int pos = name.indexOf('?');
        if (pos >= 0) {
            name = name.substring(0, pos);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        pos = name.lastIndexOf('.');
        // A dot at position 0 is not an extension: ".mp3" stays the whole name.
        if (pos > 0) {
            extension = name.substring(pos);
            name = name.substring(0, pos);
        }
        if (name.length() == 0) {
            // A uri ending in "/" has no last segment and is named "audio".
            name = "audio";
        }
        // toHexString gives a negative hash as unsigned hex, so the name never has a minus sign.
        return name + "_" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * Adds the other map's entries. For a key both hold, the persistent entry wins; if both or
     * neither are persistent, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        // The other map's entries are copied under its lock, and that lock is released before this
        // one is taken. No thread holds both, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // An existing key keeps its place in the order, and a new key goes to the end as
                // the newest.
                if (mine == null || !mine.isPersistent || entry.getValue().isPersistent) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // No key is spared: if the merged map is over capacity, its oldest entries go and
            // their files are deleted.
            trim(null);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: a count, then for each entry the key, file name, state name, persistent flag and
        // progress. read must use the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A null key or file name is written as "", so it reads back as "", not null.
            out.writeUTF(entry.getKey() != null ? entry.getKey() : "");
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.isPersistent);
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // An unknown state name throws IllegalArgumentException.
            item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            item.isPersistent = in.readBoolean();
            item.progress = in.readInt();
            // If a key occurs twice, the later record replaces the earlier one in the earlier
            // one's position.
            items.put(key, item);
        }
        // A file with more entries than capacity loses its oldest ones here.
        trim(null);
    }
}
