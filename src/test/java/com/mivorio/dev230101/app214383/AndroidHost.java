package com.mivorio.dev230101.app214383;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part that Robolectric leaves out: runs the services the app starts or binds
 * (their real classes, one instance each; a started service that stops itself after its last
 * start is destroyed), and answers MediaPlayer and MediaMetadataRetriever from the media files
 * themselves (WAV length and LIST/INFO tags), as a device's media engine would.
 */
public class AndroidHost {

    /**
     * These are the services the app binds to; pump never destroys them, even after they stop
     * themselves.
     */
    static final Class<?>[] BOUND = {SoundboardService.class, AudioCacheService.class};

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;

    public AndroidHost() throws Exception {
        // LocalBroadcastManager's singleton outlives a test: drop it with the last test's receivers
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Descriptors are keyed by path@offset, so each asset maps to the same tags and media info
        // however often it is opened.
        DataSource.setFileDescriptorTransform(AndroidHost::fdKey);
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(key(source)));
        // the intents the app binds with: its cache service plainly, its player by START or PLAY
        String[] actions = {null, "com.mivorio.dev230101.app214383.soundboard.action.START",
                "com.mivorio.dev230101.app214383.soundboard.action.PLAY"};
        for (Class<?> bound : BOUND) {
            // Each bound service is created up front, and its one binder answers all three
            // intents, so every bind reaches the same instance.
            IBinder binder = service(bound.getName()).onBind(new Intent(app, bound));
            for (String action : actions) {
                Intent intent = new Intent(action, null, app, bound);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, bound), binder);
                // PLAY is kept out of binds so that real PLAY starts are delivered; a bind with
                // the very intent just started is dropped in pump by identity.
                if (action == null || action.endsWith("START")) {
                    binds.add(new Intent.FilterComparison(intent));
                }
            }
        }
        // The tags of every bundled WAV are registered under the same path@offset key that the
        // app's own descriptors produce.
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".wav")) {
                try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                    addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                            read(fdKey(afd.getFileDescriptor(), afd.getStartOffset())));
                }
            }
        }
    }

    /**
     * There is one instance per class name, created on first use; pump delivers starts to this
     * same object.
     */
    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Delivers the service starts made so far and destroys started services that stopped
     * themselves. Returns true when anything was delivered.
     */
    public boolean pump() {
        boolean any = false;
        Intent previous = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; previous = intent) {
            // Robolectric lists each bindService as a start too: the app binds with the plain
            // cache intent or the player's START, and with a PLAY intent right after starting it.
            if (intent == previous || binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            any = true;
            Service service = service(intent.getComponent().getClassName());
            // Start ids rise across all services; the latest id per service decides whether
            // stopSelf(id) ends it.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        // The values are copied first because services are removed from the map inside the loop.
        for (Service service : services.values().toArray(new Service[0])) {
            ShadowService shadow = shadowOf(service);
            boolean bound = Arrays.asList(BOUND).contains(service.getClass());
            // stopSelf() without an id (0) always ends the service; stopSelf(id) ends it only when
            // id is its latest start.
            if (!bound && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.getOrDefault(service, 0))) {
                service.onDestroy();
                services.remove(service.getClass().getName());
            }
        }
        return any;
    }

    /**
     * Runs the main looper and the services until the condition holds, at most ten seconds.
     */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 ms sleep between rounds lets background threads progress; after ten seconds
        // without the condition, the result is false.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the tags of the file at this URL for MediaMetadataRetriever.
     */
    public void addUrlTags(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            addTags(DataSource.toDataSource(url), in.readAllBytes());
        }
    }

    private static String key(DataSource source) {
        try {
            // DataSource keeps its key in a private field, which is read reflectively.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file descriptor is named by its file's path and the offset: path@offset. */
    static String fdKey(FileDescriptor fd, long offset) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // /proc/self/fd resolves the descriptor to its file's path; elsewhere the key falls
            // back to the descriptor's toString, which read cannot open.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
        } catch (Exception e) {
            return fd + "@" + offset;
        }
    }

    /** The first bytes of a path@offset, a file path or a URL; null when it can't be read. */
    static byte[] read(String key) {
        try {
            if (key.startsWith("http")) {
                try (InputStream in = new URL(key).openStream()) {
                    // Only the first 64 KiB is read, so chunks reaching past it are seen
                    // zero-filled.
                    return in.readNBytes(65536);
                }
            }
            int at = key.lastIndexOf('@');
            // A key without '@', or starting with it, is a plain path read from the beginning.
            try (RandomAccessFile file = new RandomAccessFile(at > 0 ? key.substring(0, at) : key, "r")) {
                file.seek(at > 0 ? Long.parseLong(key.substring(at + 1)) : 0);
                // The cast cannot overflow because the size is capped at 65536.
                byte[] data = new byte[(int) Math.min(65536, file.length() - file.getFilePointer())];
                file.readFully(data);
                return data;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A WAV file lasts its data size over its byte rate; any other readable source is a live
     * stream that plays on (one hour); an unreadable one has no media info.
     */
    static ShadowMediaPlayer.MediaInfo mediaInfo(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        Map<String, byte[]> chunks = chunks(data);
        byte[] fmt = chunks.get("fmt ");
        // Sources without both fmt and data chunks report one hour, so playback keeps running.
        int duration = 3600000;
        if (fmt != null && chunks.containsKey("data")) {
            int byteRate = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
            // The byte rate is at offset 8 of fmt. 44100 Hz 16-bit mono gives 88200, and 176400
            // data bytes give 2000 ms. The long multiply avoids int overflow, and a zero byte rate
            // throws.
            duration = (int) (chunks.get("data").length * 1000L / byteRate);
        }
        // 10 is the preparation delay that ShadowMediaPlayer applies.
        return new ShadowMediaPlayer.MediaInfo(duration, 10);
    }

    /** RIFF chunks by id, and the LIST/INFO sub-chunks by theirs. */
    static Map<String, byte[]> chunks(byte[] data) {
        Map<String, byte[]> chunks = new HashMap<>();
        if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return chunks;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The bound keeps each 8-byte chunk header inside the data.
        for (int pos = 12; pos + 8 <= data.length; ) {
            String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(pos + 4);
            // A LIST payload starts after its 4-byte list type, and stepping only past that header
            // walks its INFO sub-chunks as ordinary chunks.
            int start = id.equals("LIST") ? pos + 12 : pos + 8;
            // a chunk cut off by the read keeps its declared size, zero-filled
            chunks.put(id, Arrays.copyOfRange(data, Math.min(start, data.length), Math.max(Math.min(start, data.length), pos + 8 + size)));
            // Chunks are padded to even length, so an odd size skips one more byte.
            pos = id.equals("LIST") ? pos + 12 : pos + 8 + size + (size & 1);
        }
        return chunks;
    }

    private static void addTags(DataSource source, byte[] data) {
        // Unreadable data registers no tags.
        Map<String, byte[]> chunks = chunks(data != null ? data : new byte[0]);
        String[][] keys = {{"INAM", "" + MediaMetadataRetriever.METADATA_KEY_TITLE},
                {"IART", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST},
                {"IPRD", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM},
                {"ICRD", "" + MediaMetadataRetriever.METADATA_KEY_YEAR}};
        for (String[] key : keys) {
            byte[] value = chunks.get(key[0]);
            if (value != null) {
                // NUL padding at the end of RIFF strings is removed.
                ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(key[1]),
                        new String(value, StandardCharsets.UTF_8).replace("\0", ""));
            }
        }
    }
}
