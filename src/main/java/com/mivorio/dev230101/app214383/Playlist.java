package com.mivorio.dev230101.app214383;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and repeat and shuffle modes. Two playlists
 * with the same id are the same playlist, whatever their contents.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a next or previous request; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum PlaylistOrigin { MANUAL, LOADED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String folder;
    public String ownerClassName;
    public PlaylistOrigin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    public PlaylistBuilder.BuilderSource source;
    public List<Integer> shuffleHistory = new ArrayList<>();
    /**
     * -1 means no current track; a loaded index that points at no item is reset to -1.
     */
    private int currentIndex = -1;

    /**
     * One random source shared by every playlist, made on first use by shuffle.
     */
    private static Random random;

    /**
     * Creates the random source that shuffle picks from.
     */
    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Used by PlaylistBuilder, which fills the fields itself.
     */
    Playlist() {
    }

    /**
     * A playlist read back from the file its loader loaded.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        folder = json.optString("folder", null);
        ownerClassName = json.optString("ownerClassName", null);
        origin = PlaylistOrigin.LOADED;
        // valueOf throws IllegalArgumentException for a stored name that matches no constant; only
        // a missing key falls back to the default.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        lastUpdated = json.optLong("lastUpdated");
        String sourceName = json.optString("source", null);
        // A file saved with no source keeps source null.
        source = sourceName != null ? PlaylistBuilder.BuilderSource.valueOf(sourceName) : null;
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // A missing trackType loads as plain AUDIO; artist, album and year are set afterwards
            // because the constructor does not take them.
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), TrackType.valueOf(o.optString("trackType", TrackType.AUDIO.name())));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // Runs after the items are read, since isValidIndex checks against their count; with 3
        // items a stored 5 becomes -1.
        currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
    }

    /**
     * A playlist can be expanded and saved only where the app has its files folder.
     */
    static boolean isExpandable(Context context) {
        return context.getFilesDir() != null;
    }

    public int size() {
        // items is a public field and may have been set to null, which counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so with no current track no row is marked.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compared by id alone; two playlists with different tracks but the same id match.
        return other != null && EqualityUtils.equal(id, other.id);
    }

    /**
     * Moves to the next track as the repeat mode says: at the end of a track ONE_TRACK stays,
     * ALL_TRACKS wraps at the end of the list and OFF stops there. Returns false when there is no
     * next track.
     */
    public boolean next(AdvanceType type) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a manual next still moves on, and so does an
        // end with no valid current track.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            if (isValidIndex(currentIndex)) {
                // Kept so previous() can step back through the shuffled order.
                shuffleHistory.add(currentIndex);
            }
            // Picks can repeat a track, and the history counts every pick, so with 3 tracks and no
            // ALL_TRACKS the list ends after 3 advances whatever was played; returning size makes
            // the check below stop it.
            next = shuffleHistory.size() >= size && repeatMode != RepeatMode.ALL_TRACKS ? size : random.nextInt(size);
        }
        // Past the last track: only ALL_TRACKS starts again at 0.
        if (next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track (the last shuffled one in shuffle mode), wrapping to the end
     * only with ALL_TRACKS. Returns false when there is none.
     */
    public boolean previous() {
        // In shuffle mode this steps back through the history, whatever the repeat mode, until the
        // history is empty.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffleHistory.isEmpty()) {
            currentIndex = shuffleHistory.remove(shuffleHistory.size() - 1);
            return true;
        }
        // From -1 (no current track) this gives -2, which is handled like stepping back from the
        // first track.
        int previous = currentIndex - 1;
        if (previous < 0) {
            // The size check keeps an empty list from wrapping to index -1.
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return false;
            }
            previous = size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * Builds a playlist from the parallel track arrays (file, title, description, track type).
     * A cancelled builder builds nothing.
     */
    public static class PlaylistBuilder {

        /**
         * Where a playlist came from (RESOURCES), and the state of a build (PENDING to DONE or
         * CANCELLED).
         */
        public enum BuilderSource { RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String folder;
        public String ownerClassName;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public BuilderSource source;
        /**
         * Volatile so cancel() from another thread is seen by a running addTracks loop.
         */
        public volatile BuilderSource state = BuilderSource.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The title is the activity's title when the context is an activity.
         */
        public PlaylistBuilder(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                this.title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks.clear();
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * A missing title falls back to the file name, a missing description to "" and a missing
         * type to plain audio.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderSource.RUNNING;
            // Cancelling stops the loop after the track in progress; tracks already added stay in
            // the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The other arrays may be shorter than files; a missing entry takes its default,
                // and the title defaults to the file string itself.
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
                        i < descriptions.length ? descriptions[i] : "",
                        TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null)));
            }
            return this;
        }

        public void cancel() {
            state = BuilderSource.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderSource.CANCELLED;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.source = source;
            // A copy, so later addTracks or setTracks calls do not change a playlist already
            // built.
            playlist.items = new ArrayList<>(tracks);
            playlist.lastUpdated = System.currentTimeMillis();
            // Set only on success; a cancelled builder keeps CANCELLED.
            state = BuilderSource.DONE;
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files folder. The save time is stored with
     * it and read back as timestamp.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, DISCARDED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Read by Playlist(PlaylistLoader, Context) after a load; stays null if the load was
         * cancelled before parsing.
         */
        JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file with no tracks is
         * DISCARDED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            byte[] data;
            try (InputStream in = context.openFileInput(filename)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at end of stream or on cancel, and each buffer is checked only after it is
                // read.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            // A cancelled load leaves json unset and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Malformed JSON is rethrown as IOException, so callers handle one exception type.
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // 0 when the file has no timestamp.
            timestamp = json.optLong("timestamp");
            JSONArray items = json.optJSONArray("items");
            // The parsed json is kept even when DISCARDED.
            state = items == null || items.length() == 0 ? LoadState.DISCARDED : LoadState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Needs the playlist given to the constructor; a loader made with no playlist can
                // only load. org.json drops keys whose value is null, so null fields are absent in
                // the file and come back as null.
                json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("artwork", playlist.artwork).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("lastUpdated", playlist.lastUpdated)
                        .put("currentIndex", playlist.currentIndex).put("timestamp", System.currentTimeMillis());
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("trackType", item.trackType.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // DONE only after the whole file is written; on an exception the state stays
                // RUNNING.
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
