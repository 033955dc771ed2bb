/*
 * Keeps an in-memory map of audio cache items keyed by source URI and drives the separate services
 * that download files (FileDownloader), save the map (AudioCacheSaver), load a saved map
 * (AudioCacheLoader) and update a map other than the current one (AudioCacheUpdater). Each of
 * those services reports back through local broadcasts, and four inner receivers turn those
 * reports into item state changes and into this service's own AudioCache broadcasts. Shared state
 * ties the steps together. pendingUrls and activeDownloads decide when the foreground notification
 * ends. lastChangeTime against lastSaveTime decides whether a save is due. loadingFileName and
 * savingFileName stop a load or save of the same name from starting twice. The static caches
 * registry lets maps be found by file name across service instances.
 */
package com.mivorio.dev230101.app214383;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity passed to every AudioCacheMap this service creates, both in the field initializer
     * and in onCreate and switchToCache.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Wall-clock millis of the start of the last save confirmed by AudioCacheSaver; it is copied
     * from savingStartTime, not taken when the SAVED broadcast arrives.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item state change and after a map is loaded or merged; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when startSaving launches the saver, so a later SAVED can mark only changes made before
     * that moment as saved.
     */
    private long savingStartTime;

    /**
     * URIs handed to FileDownloader whose DOWNLOADED, ERROR or CANCELLED result (or the updater's
     * result) has not been handled yet. Created lazily by addPending and set back to null whenever
     * it empties, so every reader checks for null.
     */
    private Set<String> pendingUrls;

    /**
     * Incremented once per showForeground call and decremented by the receivers when a pending
     * download ends; when it drops to zero the service saves if needed and leaves the foreground.
     * It is clamped at zero so surplus end reports cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    /**
     * Name under which the active map is registered, saved and tagged on outgoing downloads as
     * AUDIO_CACHE_FILENAME; an empty value makes SAVE_CACHE and LOAD_CACHE without a FILENAME
     * extra do nothing.
     */
    String currentFileName = "";
    /**
     * A load waiting for a save to finish; the saver receiver starts it after SAVED, CANCELLED or
     * ERROR, and loadFile clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the load in flight, or empty when none; loadFile skips a name equal to it, and the
     * loader receiver only accepts results for it (or for currentFileName on LOADED).
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty when none; startSaving skips a name equal to it, and
     * the saver receiver ignores results for any other name.
     */
    private String savingFileName;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    private StatusListener statusListener;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registry of maps by file name, shared by all instances because it is static. It is a
     * ConcurrentHashMap created on first registerCache, so it stays null until something is
     * registered.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Turns delete results reported by AudioCacheMap into a DELETED broadcast on success, or an
     * ERROR broadcast whose message names the full path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fileName, String fullPath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, fullPath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Created with the instance; onCreate replaces it only if it is null or AudioCacheMap.EMPTY,
     * and onDestroy sets it to null, so every public accessor checks it first.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Attached to the active map as its statusListener. Each state change stamps lastChangeTime,
     * which is what makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE carrying the
     * state's enum name and the file, and finally forwards to statusListener when one is set.
     */
    private StatusListener cacheItemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
            // state has changed
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214383.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev230101.app214383.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * The counter is raised before startForeground so that every foreground start is matched by
     * exactly one decrement in a receiver; the download notification id is shared with the
     * PROGRESS updates, which replace this notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each bind, giving clients
        // access to the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setDirectory(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance, no badge, lights or vibration, and secret
        // lock-screen visibility keep the download notice quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already created a map; this only covers a map that is null or
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // Without this listener, item changes would neither be broadcast nor stamp lastChangeTime,
        // so saves that depend on hasUnsavedChanges would never run.
        cache.statusListener = cacheItemListener;

        // One receiver handles all five FileDownloader actions; it needs CATEGORY_DEFAULT because
        // the matching broadcasts carry that category.
        if (fileDownloaderReceiver == null) {
            IntentFilter inFilter = new IntentFilter(
                    "com.mivorio.dev230101.app214383.FileDownloader.broadcast.DOWNLOADED");
            inFilter.addAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.DOWNLOADING");
            inFilter.addAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.PROGRESS");
            inFilter.addAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev230101.app214383.FileDownloader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, inFilter);
            }
        }

        // Handles SAVED, CANCELLED and ERROR from AudioCacheSaver for the save named by
        // savingFileName.
        if (saverReceiver == null) {
            IntentFilter inFilter = new IntentFilter(
                    "com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast.SAVED");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, inFilter);
                // Starting from an empty name means the first startSaving call is never blocked by
                // a stale savingFileName.
                savingFileName = "";
            }
        }

        // Handles LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from AudioCacheLoader, including the
        // merge-and-delete variants.
        if (loaderReceiver == null) {
            IntentFilter inFilter = new IntentFilter(
                    "com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.LOADED");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, inFilter);
                // An empty loadingFileName lets the first loadFile call through.
                loadingFileName = "";
            }
        }

        // Handles results from AudioCacheUpdater, which is started for downloads that belong to a
        // map other than the current one.
        if (updaterReceiver == null) {
            IntentFilter inFilter = new IntentFilter(
                    "com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.SAVED");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.CANCELLED");
            inFilter.addAction("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, inFilter);
            }
        }
    }

    /**
     * A null or empty name is ignored. A non-null map replaces any entry under that name, while a
     * null map removes the entry. The registry is created first if needed, so registerCache("a",
     * null) on a fresh process leaves an empty map rather than null.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                }
                else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing was ever registered, or when no
     * map is stored under the name.
     */
    public static AudioCacheMap getCache(final String fileName) {
        AudioCacheMap retVal = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                retVal = caches.get(fileName);
            }
        }
        return retVal;
    }

    /**
     * Prefix for boolean flags in the private "AudioCacheService" preferences; a file named b is
     * flagged under the key "notfound_b".
     */
    private static final String NOT_FOUND = "notfound_";

    /**
     * Sets the flag for a non-empty name to true; apply writes asynchronously, so isNotFound in
     * the same process already sees the new value from the in-memory preferences.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false; an empty name returns false
     * without touching preferences.
     */
    static boolean isNotFound(final Context context, final String fileName) {
        boolean retVal = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                retVal = prefs.getBoolean(NOT_FOUND + fileName, false);
            }
        }
        return retVal;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // When the saver receiver was registered, savingFileName has just been reset, so a save of
        // currentFileName starts here even if one for the same name was already in flight; its
        // SAVED result can no longer be received by this instance.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    /**
     * should return START_STICKY,
     * START_NOT_STICKY, or START_REDELIVER_INTENT
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only ensure the service is running.
        // START_NOT_STICKY means the system will not recreate the service after killing it, so
        // work lost that way must be requested again.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev230101.app214383.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev230101.app214383.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaving ignores the request.
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when an item changed after the start of
            // the last confirmed save; without it the save always runs, subject to startSaving's
            // duplicate check.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev230101.app214383.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFileName as SAVE_CACHE; loadFile then skips empty names and
            // a name already being loaded.
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev230101.app214383.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev230101.app214383.AudioCache.action.DOWNLOAD")) {
            // The download request carries its options as extras; AUTOPLAY_INTENT is sent when the
            // download finishes and AUTOPLAY is set.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY_INTENT");
            String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.mivorio.dev230101.app214383.AudioCache.action.DELETE")) {
            // The URI to delete is read from the FROM_URI extra, the same key the download request
            // uses.
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
            deleteCached(fileName);
        }
        return START_NOT_STICKY;
    }

    /**
     * Both start at zero, so a fresh service reports no changes. Example: a change at 5000 after a
     * save that started at 4000 gives true; once a save started at 6000 is confirmed, lastSaveTime
     * becomes 6000 and the result is false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under the given name; startSaving also registers the map under that
     * name.
     */
    final void saveCache(final String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * The item setters below delegate to the active map and do nothing once onDestroy has cleared
     * it; any resulting state change flows through cacheItemListener.
     */
    public final void setProgress(final String key, final int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    public final void setProgressAndStatus(final String key, final int value, final CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setProgressAndStatus(key, value, state);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    /**
     * Sets the given progress and puts the item back in READY in a single call, so listeners see
     * one change.
     */
    public final void resetItem(final String key, final int progress) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, CacheItem.CacheItemState.READY);
        }
    }

    /**
     * Sent both for downloads finished here and for updates confirmed by AudioCacheUpdater;
     * listeners receive the source URI and the stored path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Tells listeners a download was not needed because the cached file already exists at the
     * given path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Shared by the map's delete listener and deleteCached's background delete; FROM_URI carries
     * the file name or URI that was passed in.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell from this broadcast
     * which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the failing file or URI and a readable
     * message.
     */
    final void broadcastErrorMessage(String fileName, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the map saved under this name is now the active one, or has been merged into
     * it.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra is the only way
     * listeners tell them apart.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the name, a new empty map becomes active, is registered and a
     * load is requested. Otherwise the registered map adopts this service's listeners and, when
     * persistent is set and it differs from the current map, absorbs the current map's entries
     * through merge. From the loader's LOADED handler the name usually equals loadingFileName,
     * which is cleared only after this call, so loadFile then returns without starting another
     * load.
     */
    final void switchToCache(final String newFileName, boolean persistent) {
        boolean loadContent = false;
        AudioCacheMap newCache = getCache(newFileName);
        if (newCache == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cache.statusListener = cacheItemListener;
            registerCache(newFileName, cache);
            loadContent = true;
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheItemListener;
            if (persistent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set before loadFile so later saves and downloads are tagged with the new name.
        currentFileName = newFileName;
        if (loadContent) {
            loadFile(currentFileName);
        }
    }

    /**
     * False for a null URI or when nothing is pending; the receivers check this before removing
     * the URI so they know whether this instance counted the download.
     */
    final boolean isPending(final String fromUri) {
        return pendingUrls != null
                && fromUri != null
                && pendingUrls.contains(fromUri);
    }

    /**
     * Being a set, adding an already-pending URI leaves a single entry, which is why the
     * DOWNLOADING handler can re-add it freely.
     */
    private void addPending(final String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * One builder is created lazily and reused, and each caller overwrites its content text and
     * progress before build. It is ongoing and alerts only once, so frequent PROGRESS updates do
     * not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending (no new notification or count), when a cached
     * copy exists on disk, or when a download was queued. It returns false for a null or empty URI
     * or a destroyed cache. The file name is fixed in the map before the downloader starts, so the
     * map and the downloader agree on TO_PATH.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // Built up front with empty text; it is only used if the download is actually queued.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        boolean retVal = false;
        // note: start fileDownloader service
        // which will broadcast when done

        if (cache != null
                && fromUri != null && fromUri.length() > 0) {
            // With overwrite set the cached-copy check is skipped entirely. If the item is flagged
            // cached but its file is missing, retVal stays false and a new download is attempted.
            if (!overwrite
                    && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    retVal = true;
                }
            }
            // With no connection nothing is queued and false is returned. Only a queued download
            // takes the service to the foreground.
            if (!retVal
                    && ConnectivityUtil.isConnected()) {
                // The count is raised before the downloader starts, so its end report always finds
                // a count to release.
                showForeground(notification);
                cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The name must be set before getFilePath below, since TO_PATH is derived from it.
                String newName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, newName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev230101.app214383.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current map's name; the receiver compares it with
                // currentFileName to decide whether the result belongs to the active map or must
                // go through AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev230101.app214383.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev230101.app214383.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cached-copy check above is skipped.
                intent.putExtra("com.mivorio.dev230101.app214383.extra.OVERWRITE", false);
                // A response typed text/html is listed as unacceptable, so the downloader is told
                // to reject such a page in place of audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app214383.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the request is sent; the DOWNLOADING handler adds the
                // URI again in case it was removed in between.
                addPending(fromUri);
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Uses the cached copy when one exists on disk and otherwise downloads without autoplay.
     */
    public final boolean downloadIfMissing(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the item is flagged cached, even when its path is empty and nothing is
     * deleted. It returns false when the item is not cached, the URI is empty, the cache is gone
     * or ConnectivityUtil.isConnected() returns false.
     */
    public final boolean deleteCached(final String fromUri) {
        boolean retVal = false;
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0
                && ConnectivityUtil.isConnected()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The cached flag is cleared only after the background delete succeeds,
                        // and the status goes back to READY.
                        // The callback keeps this map, as onDestroy may drop the cache field first.
                        final AudioCacheMap deleteCache = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean status) {
                                if (status) {
                                    deleteCache.setCached(fromUri, false);
                                    deleteCache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // The file is already gone, so the flag and status are cleared at once and
                        // no DELETED broadcast is sent.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Each of the lookups below returns a neutral default (false, an empty string or
     * CacheItem.empty()) after onDestroy has cleared the cache.
     */
    public final boolean isCached(final String fromUri) {
        boolean retVal = false;
        if (cache != null) {
            retVal = cache.isCached(fromUri);
        }
        return retVal;
    }

    public final boolean hasItem(final String fromUri) {
        boolean retVal = false;
        if (cache != null) {
            retVal = cache.hasItem(fromUri);
        }
        return retVal;
    }

    public final String getFilePath(final String fromUri) {
        String retVal = "";
        if (cache != null) {
            retVal = cache.getFilePath(fromUri);
        }
        return retVal;
    }

    public final String getFileName(final String fromUri) {
        String retVal = "";
        if (cache != null) {
            retVal = cache.getFileName(fromUri);
        }
        return retVal;
    }

    public final String getCacheDirectory() {
        String retVal = "";
        if (cache != null) {
            retVal = cache.getDirectory();
        }
        return retVal;
    }

    public final CacheItem getCacheItem(String fromUri) {
        CacheItem retVal;
        if (cache != null) {
            retVal = cache.getItem(fromUri);
        }
        else {
            retVal = CacheItem.empty();
        }
        return retVal;
    }

    /**
     * loadingFileName is set before startService so a second request for the same name, arriving
     * before the loader replies, is skipped. Starting the queued name here also clears the queue,
     * which stops the saver receiver from loading it a second time.
     */
    final void loadFile(final String newFileName) {
        if (newFileName != null && newFileName.length() > 0
                && !newFileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", newFileName);
            loadingFileName = newFileName;
            startService(intent);
            if (newFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Persistence is stored as the item's cached flag, the same flag the downloader receiver sets
     * and deleteCached clears.
     */
    public final void setPersistent(final String fromUri, final boolean persistent) {
        if (cache != null) {
            cache.setCached(fromUri, persistent);
        }
    }

    /**
     * Registering the map under the name first lets getCache find it by that name. A save of a
     * name already in flight is skipped, while a different name starts immediately and replaces
     * savingFileName, so results for the earlier name are then ignored. savingStartTime marks
     * which changes the save covers.
     */
    private void startSaving(final String newFileName, final AudioCacheMap cache) {
        if (newFileName != null && newFileName.length() > 0
                && cache != null) {
            if (!newFileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(newFileName, cache);
                intent.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", newFileName);
                savingFileName = newFileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves under currentFileName only when an item changed after the last confirmed save started;
     * it runs when the last download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Mirrors FileDownloader results into the active map. A result counts as local when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the active map already holds the URI. Local
     * results update item state, and a download leaves the count only when it was started by this
     * map's name or is still pending. A finished download tagged with another name is forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean sameFilename = false;
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.AUDIO_CACHE_FILENAME");
            if (currentFileName != null
                    && fileName != null && fileName.equals(currentFileName)) {
                sameFilename = true;
            }


            // Marks the item downloading and re-adds the URI to pendingUrls, then forwards the
            // event as this service's own DOWNLOADING broadcast.
            if ("com.mivorio.dev230101.app214383.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        addPending(fromUri); // make sure it's still here
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app214383.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                    }
                }
            }

            if ("com.mivorio.dev230101.app214383.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //Forward the data along to broadcast receivers
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean localDownload = sameFilename || cache.hasItem(fromUri);
                    if (localDownload) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.TO_PATH");
                        // The cached flag is set before the status, so status listeners that read
                        // the item already see it cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // The PendingIntent supplied with the request is fired here; a cancelled
                        // one is ignored and the rest of the handling still runs.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Evaluated before the URI is removed from pendingUrls, since isPending
                        // would be false afterwards.
                        boolean broadcast = sameFilename || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (broadcast) {
                            // Only downloads counted by showForeground here (or tagged with the
                            // current name) release the count; at zero the map is saved if changed
                            // and the notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another map name, for example one started before
                    // switchToCache, is passed to AudioCacheUpdater with the downloader's extras
                    // plus KEY and PATH. If the active map did not hold the URI, the pending entry
                    // and count remain here until updaterReceiver handles the updater's result.
                    if (!sameFilename) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev230101.app214383.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the explicit filename,
                                // key and path put afterwards take precedence.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev230101.app214383.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.mivorio.dev230101.app214383.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev230101.app214383.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app214383.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFilename || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214383.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214383.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.TO_PATH");
                        String filename = "";
                        // Reduces the path to its last segment for the notification text:
                        // "/x/y/abc.mp3" gives "abc.mp3". Backslash is tried only when there is no
                        // slash, and a path with neither is shown whole.
                        if (path != null) {
                            filename = path;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification's id, so this replaces the notice
                        // shown by showForeground rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item failed and broadcasts the error, then releases the pending entry and
            // count exactly like a finished download.
            if ("com.mivorio.dev230101.app214383.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean localDownload = sameFilename || cache.hasItem(fromUri);
                    if (localDownload) {
                        cache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMsg = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            // The downloader's error text is sent under ERROR_MESSAGE. An empty
                            // message falls back to broadcastError with an empty FILE.
                            broadcastErrorMessage(fromUri, errorMsg);
                        }
                        else {
                            broadcastError();
                        }
                        // Computed before removal from pendingUrls for the same reason as in the
                        // DOWNLOADED branch.
                        boolean broadcast = sameFilename || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (broadcast) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item cancelled and releases the pending entry and count; unlike ERROR it
            // sends no broadcast of its own beyond the status change.
            if ("com.mivorio.dev230101.app214383.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean localDownload = sameFilename || cache.hasItem(fromUri);
                    if (localDownload) {
                        cache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                        boolean broadcast = sameFilename || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (broadcast) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFileName, so a result for an earlier save replaced by
     * startSaving is ignored. Every accepted outcome clears savingFileName and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The save holds the changes made before it started. Changes made while it
                    // was in flight stay unsaved.
                    lastSaveTime = savingStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev230101.app214383.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the queued load starts so a new save of the same name is
                    // allowed again.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime untouched, so the changes stay unsaved and
            // saveIfChanged will try again.
            if ("com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // The failed save also leaves lastSaveTime as it was; listeners receive only a generic
            // ERROR with an empty FILE.
            if ("com.mivorio.dev230101.app214383.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED for the current or loading name switches to the
     * loaded map. A LOADED with MERGE_AND_DELETE folds the loaded map into the active one and
     * removes the loaded file. FILE_NOT_FOUND and ERROR report only for the load in flight; with
     * merge set, FILE_NOT_FOUND only flags the file and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode: if current is "a" and the loader reports "b", b's registered map
                    // absorbs a's entries, becomes the active map and is registered as "a". The
                    // file "b" in app storage is then deleted in the background, flagged not found
                    // and dropped from the registry. Nothing happens when "b" is the current name
                    // or has no registered map.
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean okToContinue = false;
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFileName)) {

                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheItemListener;
                                if (newCache != cache
                                        && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                registerCache(currentFileName, cache);
                                okToContinue = true;

                            }
                        }
                        if (okToContinue) {
                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean status) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            // remove from static caches map
                            if (fileName != null && fileName.length() > 0) {
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                            }

                            // Stamping the change makes hasUnsavedChanges true, so the next save
                            // writes the merged map under currentFileName.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                        }
                    }
                    else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {

                        // persistent true makes the loaded map absorb the entries of the map in
                        // use before it, so items added while loading are kept.
                        switchToCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Cleared only after switchToCache, which is why switchToCache's own
                        // loadFile call is skipped for this name.
                        loadingFileName = "";
                    }
                }

            }
            // A cancelled load is reported only when it is the load in flight, and clearing
            // loadingFileName allows the same name to be requested again.
            if ("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loadingFileName = "";

                }
            }
            if ("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");

                // In merge mode the missing file is only flagged through markNotFound, so
                // isNotFound reports it later; loadingFileName is not touched.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
            if ("com.mivorio.dev230101.app214383.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped; otherwise the error is reported only
                // for the load in flight.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";

                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by the downloader receiver. The
     * count is released here only if the key is still pending, which happens when the active map
     * did not hold the URI at DOWNLOADED time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast; the
                    // request sent to the updater carried the downloader's extras, including
                    // these.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A DOWNLOADED broadcast goes out either way; only the pending path also
                    // removes the key and releases the foreground count.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update releases the pending entry and count without any broadcast or
            // item state change.
            if ("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Handled like CANCELLED: the pending key and count are released, and no error
            // broadcast is sent for a failed update.
            if ("com.mivorio.dev230101.app214383.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
