/*
 * Exercises the audio cache service and the file downloader against a LocalServer that returns the
 * chime.wav asset as an mp3 track, with real services run by AndroidHost. Commands are sent either
 * as service intents or from the Audio20772 row context menu, chosen by group id. Local broadcasts
 * from the cache and the updater are collected in order, and tests wait on them through runUntil.
 * setUp resets the static cache registry and playlist before each test so that no state carries
 * over. It also creates the host and the cache service, then registers the collector.
 */
package com.mivorio.dev230101.app214383;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mivorio.dev230101.app214383.CacheItem.CacheItemState;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Every action, extra and broadcast name is built from this package prefix, so P +
     * "extra.TO_PATH" is the full extra key.
     */
    static final String P = "com.mivorio.dev230101.app214383.";
    static final String PATH = "/tracks/remote1.mp3";
    /**
     * The only URL the tests serve; every state, path and cache check is keyed on this string.
     */
    static final String REMOTE = LocalServer.BASE + PATH;
    /**
     * No test serves this path. It is used only as a cache key, either marked cached by hand or
     * refused a download while offline.
     */
    static final String OLD = LocalServer.BASE + "/tracks/old.mp3";

    AndroidHost host;
    Application app;
    AudioCacheService svc;
    byte[] wav;
    /**
     * Holds the matching broadcasts in arrival order. Tests clear it between phases so that an
     * earlier event cannot satisfy a later wait.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * Kept so a test can drive the activity through pause, stop, restart and resume after start.
     */
    ActivityController<Audio20772> controller;

    @Before
    public void setUp() throws Exception {
        // The cache registry is static, so each file name these tests use is registered as null
        // again before every test.
        for (String name : new String[] {"audio_cache.dat", "Audio20772_cache.dat", "other.dat", "api.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // The current playlist is static too and is cleared in the same way.
        Audio20772_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AndroidHost();
        app = host.app;
        // host.service creates the cache service once and caches it, so svc is the same instance
        // that intents started by the app reach through pump.
        svc = (AudioCacheService) host.service(AudioCacheService.class.getName());
        // These bytes are what the server returns and what a finished download must equal byte for
        // byte.
        wav = app.getAssets().open("chime.wav").readAllBytes();
        // The filter takes the updater's ERROR plus each AudioCache broadcast named below, all
        // with the package prefix.
        IntentFilter filter = filter("AudioCacheUpdater.broadcast.ERROR");
        for (String action : "DOWNLOADING DOWNLOADED DELETED ERROR SAVED LOADED ALREADY_IN_CACHE CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Matches on the end of the action and returns the first hit. "DOWNLOADED" finds the
     * AudioCache broadcast, while "ERROR" finds whichever of the AudioCache or updater errors
     * arrived first.
     */
    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits until the service has switched to audio_cache.dat and the list adapter reports five
     * rows, so menus and cache state are ready.
     */
    private Audio20772 start() throws Exception {
        controller = Robolectric.buildActivity(Audio20772.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> "audio_cache.dat".equals(svc.currentFileName)
                && list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        return controller.get();
    }

    /**
     * Row 3 may not be laid out yet, so each pass of the wait scrolls to it again until its holder
     * exists; only then is its context menu built.
     */
    private ContextMenuBuilder menu(Audio20772 activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> {
            list.scrollToPosition(3);
            return list.findViewHolderForAdapterPosition(3) != null;
        }));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(3).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Selects every item of the given group in row 3's menu, and each selection must report that
     * it was handled.
     */
    private void select(Audio20772 activity, int group) throws Exception {
        ContextMenuBuilder menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
            }
        }
    }

    /**
     * Compares REMOTE's current cache record state by identity, which suffices for enum constants.
     */
    private boolean state(CacheItemState state) {
        return svc.getCacheItem(REMOTE).state == state;
    }

    /**
     * An action starting with AudioCache goes to the cache service and any other to
     * FileDownloader. For example, ("AudioCache.action.DOWNLOAD", "FROM_URI", REMOTE) targets
     * AudioCacheService with the extra P + "extra.FROM_URI" set to REMOTE.
     */
    private Intent command(String action, String extra, String value) {
        return new Intent(P + action, null, app, action.startsWith("AudioCache") ? AudioCacheService.class : FileDownloader.class)
                .putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadFromRowMenuCachesTrackAndSavesCacheFile() throws Exception {
        // A cache file saved under the activity's old name holds OLD. The wait below expects that
        // record to appear in the service's cache and the old file to be gone.
        AudioCacheMap legacy = new AudioCacheMap(9, null);
        legacy.setCached(OLD, true);
        AudioCacheSaver.save(app, "Audio20772_cache.dat", legacy);
        try (LocalServer server = new LocalServer().serve(PATH, 200, "audio/mpeg", wav)) {
            Audio20772 activity = start();
            assertTrue(host.runUntil(() -> svc.isCached(OLD) && !app.getFileStreamPath("Audio20772_cache.dat").exists()));
            List<Integer> groups = new ArrayList<>();
            ContextMenuBuilder menu = menu(activity);
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
            }
            // Each of these group ids must occur exactly once among the row menu's items.
            for (int group : new int[] {6, 11, 12, 13, 15, 16, 17, 18, 19}) {
                assertEquals("group " + group, 1, Collections.frequency(groups, group));
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // On every PROGRESS broadcast the receiver copies progress and maximum from the
            // download notification. After a complete download both equal the file length, as
            // checked later.
            int[] progress = new int[2];
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                    progress[0] = n.extras.getInt(Notification.EXTRA_PROGRESS);
                    progress[1] = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }, filter("FileDownloader.broadcast.PROGRESS"));
            // Group 12 starts the download; the test then waits for both the DOWNLOADED and SAVED
            // broadcasts.
            select(activity, 12);
            assertTrue(host.runUntil(() -> heard("DOWNLOADED") != null && heard("SAVED") != null));
            assertTrue(state(CacheItemState.DOWNLOADED));
            assertArrayEquals(wav, Files.readAllBytes(new File(svc.getFilePath(REMOTE)).toPath()));
            // The server recorded the Accept header the downloader sent for this path.
            assertEquals("audio/*", server.acceptHeaders.get(PATH));
            assertArrayEquals(new int[] {wav.length, wav.length}, progress);
            // The cache file saved afterwards holds both the new download and the record carried
            // over from the old file.
            AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
            assertTrue(saved.isCached(REMOTE) && saved.isCached(OLD));
        }
    }

    @Test
    public void rowMenuPlaysDeletesResetsAndCancelsDownloads() throws Exception {
        try (LocalServer server = new LocalServer().serve(PATH, 200, "audio/mpeg", wav)) {
            Audio20772 activity = start();
            // Group 11 plays the row. The wait needs AudioService to exist and report playing, and
            // it must play REMOTE while reporting that it is not streaming.
            select(activity, 11);
            String player = AudioService.class.getName();
            assertTrue(host.runUntil(() -> host.services.containsKey(player) && ((AudioService) host.service(player)).isPlaying()));
            assertEquals(REMOTE, ((AudioService) host.service(player)).getCurrentItem().uri);
            assertFalse(((AudioService) host.service(player)).isStreaming());
            String path = svc.getFilePath(REMOTE);

            // Group 18 resets the record to READY; group 19 then deletes it, and the DELETED
            // broadcast names the removed file in its TO_PATH extra.
            select(activity, 18);
            assertTrue(state(CacheItemState.READY));
            select(activity, 19);
            assertTrue(host.runUntil(() -> heard("DELETED") != null));
            assertEquals(path, heard("DELETED").getStringExtra(P + "extra.TO_PATH"));
            assertFalse(new File(path).exists() || svc.isCached(REMOTE));

            // the download waits on a pipe in place of its part file, so it can be cancelled midway
            select(activity, 12);
            // A zero exit status from mkfifo means the part file is now a named pipe, so the test
            // depends on that tool being available on the host.
            assertEquals(0, new ProcessBuilder("mkfifo", path + ".part").start().waitFor());
            assertTrue(host.runUntil(() -> state(CacheItemState.DOWNLOADING)));
            // A CANCEL with a TIMESTAMP of 1 sent straight to FileDownloader leaves the state
            // DOWNLOADING after one pump and looper idle, as the next assertion checks.
            app.startService(command("FileDownloader.action.CANCEL", "FROM_URI", REMOTE).putExtra(P + "extra.TIMESTAMP", 1L));
            host.pump();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(state(CacheItemState.DOWNLOADING));
            // The row's group 13 cancel is what moves the record to CANCELLED.
            select(activity, 13);
            assertTrue(host.runUntil(() -> state(CacheItemState.CANCELLED)));
            // Opening the pipe read-write lets the blocked writer proceed, so the cancelled
            // download can finish and remove its part file. The reader stays open for the whole
            // wait.
            try (RandomAccessFile reader = new RandomAccessFile(path + ".part", "rw")) {
                assertTrue(host.runUntil(() -> !new File(path + ".part").exists()));
            }
            assertFalse(new File(path).exists());
            assertTrue(state(CacheItemState.CANCELLED));
        }
    }

    @Test
    public void cacheSyncOnRestartReconcilesRecordsWithFiles() throws Exception {
        start();
        // A file is placed in the cache directory and recorded as DOWNLOADED by hand, with no
        // download involved.
        File file = new File(svc.getCacheDirectory(), "remote1.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav);
        svc.cache.setFileName(REMOTE, file.getName());
        svc.setStatus(REMOTE, CacheItemState.DOWNLOADED);
        // Cycling the activity lifecycle makes the cached flag follow the file. It is set while
        // the file exists and cleared after the file is deleted and the activity cycles again.
        controller.pause().stop().restart().resume();
        assertTrue(host.runUntil(() -> svc.isCached(REMOTE)));
        assertTrue(file.delete());
        controller.pause().stop().restart().resume();
        assertTrue(host.runUntil(() -> !svc.isCached(REMOTE)));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        try (LocalServer server = new LocalServer().serve(PATH, 200, "audio/mpeg", wav)) {
            File to = app.getFilesDir();
            // A download sent straight to FileDownloader with another cache file name is recorded
            // in other.dat. The service's own map gets no item for REMOTE.
            app.startService(command("FileDownloader.action.DOWNLOAD", "FROM_URI", REMOTE)
                    .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
            assertTrue(host.runUntil(() -> heard("DOWNLOADED") != null));
            AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
            assertTrue(other.isCached(REMOTE) && other.getStatus(REMOTE) == CacheItemState.DOWNLOADED);
            assertEquals("remote1.mp3", other.getFileName(REMOTE));
            assertFalse(svc.hasItem(REMOTE));

            // The four bytes 0, 0, 0, 1 replace other.dat. The repeated download must then produce
            // the updater's ERROR and no AudioCache DOWNLOADED.
            Files.write(app.getFileStreamPath("other.dat").toPath(), new byte[] {0, 0, 0, 1});
            heard.clear();
            app.startService(command("FileDownloader.action.DOWNLOAD", "FROM_URI", REMOTE)
                    .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
            assertTrue(host.runUntil(() -> heard("AudioCacheUpdater.broadcast.ERROR") != null));
            assertNull(heard("AudioCache.broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void cacheMapKeepsCapacityAndReportsDeletedFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2 means that adding a third key drops a. Its file is removed and the listener
        // hears key, path and true exactly once.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File dir = new File(svc.getCacheDirectory());
        dir.mkdirs();
        for (String key : new String[] {"a", "b", "c"}) {
            map.setFileName(key, key + ".mp3");
            map.setCached(key, true);
            assertTrue(new File(dir, key + ".mp3").createNewFile());
        }
        assertFalse(map.hasItem("a") || new File(dir, "a.mp3").exists());
        assertTrue(map.isCached("b") && map.isCached("c"));
        assertEquals(Collections.singletonList("a " + new File(dir, "a.mp3") + " true"), deleted);
    }

    @Test
    public void intentApiDownloadsSavesLoadsAndDeletes() throws Exception {
        try (LocalServer server = new LocalServer().serve(PATH, 200, "audio/mpeg", wav)) {
            // START with a null FILENAME extra brings the service up before the DOWNLOAD;
            // DOWNLOADING must have been heard by the time DOWNLOADED arrives.
            app.startService(command("AudioCache.action.START", "FILENAME", null));
            app.startService(command("AudioCache.action.DOWNLOAD", "FROM_URI", REMOTE));
            assertTrue(host.runUntil(() -> heard("DOWNLOADED") != null));
            assertNotNull(heard("DOWNLOADING"));
            app.startService(command("AudioCache.action.SAVE_CACHE", "FILENAME", "api.dat"));
            assertTrue(host.runUntil(() -> heard("SAVED") != null));
            assertTrue(AudioCacheLoader.read(app, "api.dat").isCached(REMOTE));
            // After a save with ONLY_IF_CHANGED and nothing changed, and a repeated DOWNLOAD of a
            // cached track, one pump leaves no start queued. The download answers ALREADY_IN_CACHE
            // and the service leaves the foreground.
            app.startService(command("AudioCache.action.SAVE_CACHE", "FILENAME", "api.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true));
            app.startService(command("AudioCache.action.DOWNLOAD", "FROM_URI", REMOTE));
            host.pump();
            assertNull(shadowOf(app).peekNextStartedService());
            assertTrue(host.runUntil(() -> heard("ALREADY_IN_CACHE") != null));
            assertTrue(shadowOf(svc).isForegroundStopped());

            // Loading a missing file reports ERROR. Loading api.dat switches currentFileName and
            // makes the registry's map for api.dat the service's cache.
            app.startService(command("AudioCache.action.LOAD_CACHE", "FILENAME", "missing.dat"));
            assertTrue(host.runUntil(() -> heard("ERROR") != null));
            app.startService(command("AudioCache.action.LOAD_CACHE", "FILENAME", "api.dat"));
            assertTrue(host.runUntil(() -> "api.dat".equals(svc.currentFileName)));
            assertSame(AudioCacheService.getCache("api.dat"), svc.cache);
            assertTrue(svc.isCached(REMOTE));

            // the service goes before the background delete reports
            app.startService(command("AudioCache.action.DELETE", "FROM_URI", REMOTE));
            // The pump delivers the DELETE before onDestroy is called by hand, so the deletion is
            // already under way when the service ends.
            host.pump();
            svc.onDestroy();
            assertTrue(host.runUntil(() -> heard("DELETED") != null));
            assertFalse(new File(heard("DELETED").getStringExtra(P + "extra.TO_PATH")).exists());
            assertFalse(AudioCacheService.getCache("api.dat").isCached(REMOTE));
        }
    }

    @Test
    public void downloadErrorsAndStaleRepliesLeaveCacheConsistent() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve(PATH, 200, "text/html", wav);
            // A text/html response is refused with an error naming the content type. A 500
            // likewise yields an error naming the status, leaves state ERROR and puts neither the
            // file nor its part on disk.
            assertTrue(svc.downloadIfMissing(REMOTE));
            assertTrue(host.runUntil(() -> heard("ERROR") != null));
            assertTrue(heard("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
            server.serve(PATH, 500, "audio/mpeg", wav);
            heard.clear();
            assertTrue(svc.downloadIfMissing(REMOTE));
            assertTrue(host.runUntil(() -> heard("ERROR") != null));
            assertTrue(heard("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
            assertTrue(state(CacheItemState.ERROR));
            String path = svc.getFilePath(REMOTE);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());

            // A persistent record can still be deleted here: deleteCached returns true, the state
            // becomes READY and the track is no longer cached.
            svc.setPersistent(REMOTE, true);
            assertTrue(svc.deleteCached(REMOTE));
            assertTrue(state(CacheItemState.READY) && !svc.isCached(REMOTE));

            // SAVED and LOADED replies for api.dat that no request in this test asked for must not
            // reappear as AudioCache SAVED or LOADED broadcasts.
            for (String reply : new String[] {"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}) {
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "api.dat"));
            }
            // With no active network, downloadIfMissing returns false and creates no record for
            // OLD, and deleteCached of a persistent record returns false and sends no DELETED.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertFalse(svc.downloadIfMissing(OLD) || svc.hasItem(OLD));
            svc.setPersistent(REMOTE, true);
            assertFalse(svc.deleteCached(REMOTE));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(heard("SAVED"));
            assertNull(heard("LOADED"));
            assertNull(heard("DELETED"));
        }
    }
}
