/*
 * Runs a soundboard screen that lists one playlist's tracks in a RecyclerView and drives playback,
 * downloads and ringtone assignment through background services. onStart binds a player service
 * and an audio cache service and registers three local broadcast receivers; onStop saves, unbinds
 * and unregisters them again, so service calls and broadcasts reach this screen only between those
 * two calls. The playlist is either built straight from resource arrays or, when expandable,
 * obtained from Audio20772_PlaylistManager, which answers load, expand and save intents with
 * broadcasts that replace the playlist, sync it to the player and redraw the list. Once the cache
 * service connects, a CacheSyncTask reconciles each item's cache record with the files on storage
 * and with the player's current track. Setting a ringtone, notification or alarm sound passes a
 * write-settings gate and then a storage-permission gate, with the request carried across dialogs
 * and callbacks in pendingType and pendingTrack.
 */
package com.mivorio.dev230101.app214383;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps, long-press menus and button presses all arrive at methods of
 * this class, which share the playlist, player and cacheService fields.
 */
public class Audio20772 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Player service taken from the binder in playerConnection; it is null until the first
     * connection and is set back to null in onDestroy, so most uses check it first. onStop unbinds
     * but keeps the reference.
     */
    private AudioService player;
    /**
     * Set when playerConnection connects and cleared on disconnect or in onStop; playTrack binds
     * again only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Cache service from cacheConnection; the context-menu download, cancel, reset and delete
     * actions fall back to intents sent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * Raised as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceStarting = false;
    /**
     * Set on cache connection and cleared on disconnect or in onStop; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created fresh on each cache-service connection and cancelled and dropped in onStop, so at
     * most one sync pass started by this activity is tracked at a time.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown on screen; it is replaced wholesale by playerConnection or playlistReceiver,
     * so code holding an older reference may see a list the player no longer uses.
     */
    private Playlist playlist;
    /**
     * Together with the next three flags these decide which entries onCreateItemContextMenu adds
     * and which onContextItemSelected acts on; with these initial values ringtone, notification
     * and alarm entries appear and sharing is hidden and refused.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Toggled by each blinkTimer run, so successive runs alternate between showing and hiding the
     * time label.
     */
    private boolean timeVisible = false;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity, so the runnables that showTrackInfo,
     * showItemTrackInfo and onPrepareDialog post to it run on that thread whatever thread calls
     * them.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the material theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Position of this class in the activity_000_classes array, computed once in onCreate; -1
     * means not yet computed or not listed, and ActivityTitles.getTitle receives it for the share
     * fallback text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number is also used as the storage permission request code, which is how
     * onRequestPermissionsResult knows which sound to set.
     */
    private int pendingType = -1;
    /**
     * Playlist index whose sound is waiting for a permission; -1 when nothing is pending, and
     * cleared together with pendingType on every outcome.
     */
    private int pendingTrack = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate; onPause compares the current rotation with it to tell
     * a rotation-driven pause from the user leaving the screen.
     */
    private int rotationAtStart = -1;
    private TextView titleView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Non-null only while the options menu contains the refresh item; showRefreshAction falls back
     * to startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh spinner, honoured in onCreateOptionsMenu once the menu
     * item exists; saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is managed by Audio20772_PlaylistManager rather than built from
     * resources; onRestart and onStop reload or save only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable except after
     * recreation, when the saved value is used.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs before onDestroy when the activity
     * is recreated for a configuration change; onDestroy and onUserLeaveHint then leave playback
     * running. onPause clears it again.
     */
    private boolean retainingConfig;
    /**
     * Request to start the first track once both playlist and player exist; onCreate sets it to
     * false, and refreshList and playerConnection clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; whichever of refreshList or
     * playerConnection first has both a playlist and a player consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written by setStatusText, saved in the instance state bundle so onCreate can put
     * it back into the title view.
     */
    private String statusText;
    private AudioCacheApi pendingLoader;
    /**
     * Each run applies timeVisible to the current-time label and then flips it, so runs alternate
     * between visible and invisible; nothing happens while the label has not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(Audio20772.this.currentTimeView != null)
            {
                Audio20772.this.currentTimeView.setVisibility(Audio20772.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio20772.this.timeVisible = !Audio20772.this.timeVisible;
            }
        }
    });
    /**
     * Copies the player's position into the seek bar and the time label, then reposts itself one
     * second later only while the player reports playing, so the updates stop by themselves once
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int pos;
            if(Audio20772.this.player != null)
            {
                if(Audio20772.this.seekBar != null)
                {
                    pos = Audio20772.this.player.getCurrentPosition();
                    // A position of -1 is treated as no position: the seek bar receives it
                    // unchanged but the label shows 0:00 instead of a formatted time.
                    if(pos != -1)
                    {
                        Audio20772.this.seekBar.setProgress(pos);
                        String cur = TimeFormatter.format(pos);
                        if(Audio20772.this.currentTimeView == null)
                            Audio20772.this.currentTimeView = findViewById(R.id.time_current);
                        if(Audio20772.this.currentTimeView != null)
                            Audio20772.this.currentTimeView.setText(cur);
                    }
                    else
                    {
                        Audio20772.this.seekBar.setProgress(pos);
                        if(Audio20772.this.currentTimeView == null)
                            Audio20772.this.currentTimeView = findViewById(R.id.time_current);
                        if(Audio20772.this.currentTimeView != null)
                            Audio20772.this.currentTimeView.setText("0:00");
                    }
                    if(Audio20772.this.player.isPlaying())
                        Audio20772.this.seekBar.postDelayed(Audio20772.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's per-URI records in line with the files
     * actually on storage and with what the player is doing, returning whether any record changed
     * so the list is redrawn once at the end. It reads the activity's fields through activity,
     * which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio20772 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] nothing)
        {
            boolean needsRefresh = false;
            if(this.activity.playlist != null && this.activity.cacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // A read-only mount also counts, because this pass only checks whether cached
                // files exist.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isWifi = ConnectivityUtil.isOnWifi();
                AudioItem playerItem;
                if(this.activity.player != null)
                {
                    // isPlaying here means the player holds the same playlist, not that audio is
                    // running; otherwise the placeholder from AudioItem.empty() stands in for the
                    // player's item.
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.player.getPlaylist());
                    if(isPlaying)
                        playerItem = this.activity.player.getCurrentItem();
                    else
                        playerItem = AudioItem.empty();
                    int numItems = this.activity.playlist.size();
                    for(int i = 0; i < numItems && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            String uriId = null;
                            boolean isOtherWithSameId = false;
                            if(playerItem != null)
                            {
                                if(item.uri != null && playerItem.uri != null)
                                {
                                    // URIs are compared after AudioItem.normalizeUri and without
                                    // regard to case, so the same track written in two forms still
                                    // matches the player's current item.
                                    uriId = AudioItem.normalizeUri(item.uri);
                                    isOtherWithSameId = uriId.equalsIgnoreCase(AudioItem.normalizeUri(playerItem.uri));
                                }
                            }
                            if(this.activity.cacheService.hasItem(uri))
                            {
                                CacheItem info = this.activity.cacheService.getCacheItem(uri);
                                // A persistent record whose file is missing (no file name, storage
                                // not mounted or file gone) loses its persistent flag and forces a
                                // redraw.
                                if(info.isPersistent)
                                {
                                    // The file counts as present only with a non-empty recorded
                                    // file name, mounted storage and an existing file at the path
                                    // the cache service gives for this URI.
                                    boolean theFileExists = info.fileName != null && info.fileName.length() > 0 && this.activity.cacheService != null && isMounted && new File(this.activity.cacheService.getFilePath(uri)).exists();
                                    if(!theFileExists)
                                    {
                                        this.activity.cacheService.setPersistent(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if(info.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    boolean theFileExists = info.fileName != null && info.fileName.length() > 0 && this.activity.cacheService != null && isMounted && new File(this.activity.cacheService.getFilePath(uri)).exists();
                                    if(theFileExists)
                                        this.activity.cacheService.setPersistent(uri, true);
                                    else
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheItemState status = info.state;
                                // Queued items start downloading only on Wi-Fi, and only when they
                                // are downloadable and not live streams.
                                if(isWifi && status == CacheItem.CacheItemState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream())
                                        this.activity.cacheService.downloadIfMissing(item.uri);
                                }
                                else if(status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark is downgraded to STOPPED unless
                                    // the player holds this playlist and this item matches its
                                    // current one, which clears marks left over from earlier
                                    // playback.
                                    if(isPlaying == false || isOtherWithSameId == false)
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The matching item then gets a fresh mark: STREAMING or PLAYING while
                            // audio runs, PAUSED when paused; a stopped player leaves the record
                            // as it is and triggers no redraw.
                            if(isPlaying && isOtherWithSameId)
                            {
                                boolean statusChanged = false;
                                if(this.activity.player.isPlaying())
                                {
                                    if(this.activity.player.isStreaming())
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        statusChanged = true;
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        statusChanged = true;
                                    }
                                }
                                else if(this.activity.player.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    statusChanged = true;
                                }
                                if(statusChanged)
                                    needsRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    int numItems = this.activity.playlist.size();
                    for(int i = 0; i < numItems && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(this.activity.cacheService.hasItem(uri))
                            {
                                CacheItem info = this.activity.cacheService.getCacheItem(uri);
                                if(info.isPersistent)
                                {
                                    boolean theFileExists = info.fileName != null && info.fileName.length() > 0 && this.activity.cacheService != null && isMounted && new File(this.activity.cacheService.getFilePath(uri)).exists();
                                    // A persistent item whose file is still present needs no
                                    // change and is skipped.
                                    if(theFileExists)
                                        continue;
                                    this.activity.cacheService.setPersistent(uri, false);
                                    needsRefresh = true;
                                }
                                else if(info.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    boolean theFileExists = info.fileName != null && info.fileName.length() > 0 && this.activity.cacheService != null && isMounted && new File(this.activity.cacheService.getFilePath(uri)).exists();
                                    if(theFileExists)
                                        this.activity.cacheService.setPersistent(uri, true);
                                    else
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result goes to onPostExecute, which redraws only if at least one record
            // changed.
            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean)result;
            // A cancelled task never touches the adapter; onStop cancels the task when the
            // activity goes to the background.
            if(!this.isCancelled() && needsRefresh && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks Audio20772_PlaylistManager to read the saved playlist JSON; the reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver. The MAX_AGE_MILLISECS extra
     * carries maxAgeMillis: onCreate passes 0 while track info is showing or pending and one day
     * (24 * 60 * 60000 = 86,400,000 ms) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.action.LOAD",
                null, this, Audio20772_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.FILENAME", "Audio20772_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingItem;
    LoadTask metadataTask;
    volatile String lastBadHtml;

    /**
     * Replaces the refresh item with an indeterminate spinner; if the options menu has not been
     * built yet, the request is parked in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh item and also drops any parked spinner request, so a later menu
     * rebuild does not show a stale spinner.
     */
    private void hideRefreshAction()
    {
        if(this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(null);
        this.startProgressWhenReady = false;
    }

    /**
     * Hands the manager a playlist built with this screen's id, current shuffle and repeat modes
     * and owner class, then sends the resource array ids for track files, titles, descriptions and
     * types, asking it to save after expanding. The reply comes back as PLAYLIST_EXPANDED or
     * ERROR, both of which hide the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio20772_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the resource-built playlist in onCreate, so both paths describe one
        // playlist.
        builder.id = "Audio20772/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio20772_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20772_track_files);
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20772_track_titles);
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20772_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20772_track_types);
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.FILENAME", "Audio20772_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before SAVE is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.action.SAVE",
                null, this, Audio20772_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.FILENAME", "Audio20772_playlist.json");
        Audio20772_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }
  
    /**
     * Binds the playlist to the adapter, creating the adapter on first call, restores the saved
     * scroll position, then handles any pending auto-play. A requested track, or the first track,
     * starts only when the player is stopped, or paused on a different playlist; autoPlayTrack is
     * consumed whether or not it played.
     */
    private void refreshList()
    {
        PlaylistAdapter adapter;

        if(this.recyclerView == null)
        {
            return;
        }
        if(this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        else
        {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        restoreScrollPosition();
        if(this.playlist != null && this.player != null)
        {
            boolean isSame;
            if(this.autoPlayTrack >= 0)
            {
                isSame = this.playlist.isSamePlaylist(this.player.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND different
                // playlist): a player that is already on this list, or playing any list, is not
                // interrupted.
                if(this.player.isStopped() || this.player.isPaused() && !isSame)
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if(this.autoPlayFirst)
            {
                isSame = this.playlist.isSamePlaylist(this.player.getPlaylist());
                if(this.player.isStopped() || this.player.isPaused() && !isSame)
                    playTrack(0);
            }
            else
            {
                // With no auto-play request there is nothing left to do, so autoPlayFirst is left
                // untouched.
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the index stored under listIndex by saveScrollPosition, or to the top when
     * nothing has been stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            int scrollPosition = sharedPrefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Stores the first fully visible row under listIndex; -1, meaning no row is fully visible (an
     * empty list, for example), is stored as 0. commit writes synchronously, so the value is on
     * disk before onPause or the refresh continues.
     */
    private void saveScrollPosition()
    {
        LinearLayoutManager lm = this.layoutManager;
        if(lm != null)
        {
            int index = lm.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if(sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connect, points the cache service at the shared audio_cache.dat, merges any leftover
     * per-screen cache file into it, and starts a CacheSyncTask; on disconnect only the flags are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioCacheService.
            Audio20772.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio20772.this.cacheBound = true;
            AudioCacheService service = Audio20772.this.cacheService;
            String fileName = "audio_cache.dat";
            if(fileName.length() > 0)
            {
                if(service.cache != null)
                {
                    // If the service is on another cache file, that file is registered and saved
                    // before switching so its records are kept; with no current file it switches
                    // directly, and with no cache loaded at all it switches as well.
                    if(!fileName.equals(service.currentFileName))
                    {
                        if(service.currentFileName == null || service.currentFileName.length() <= 0)
                        {
                            service.switchToCache(fileName, true);
                        }
                        else
                        {
                            AudioCacheService.registerCache(service.currentFileName, service.cache);
                            service.saveCache(service.currentFileName);
                            service.switchToCache(fileName, false);
                        }
                    }
                }
                else
                {
                    service.switchToCache(fileName, false);
                }
            }
            // A leftover per-activity cache file is merged into the shared cache and then deleted
            String legacyFileName = "Audio20772_cache.dat";
            // The merge runs only when the legacy file exists and is not already the cache in use;
            // AudioCacheLoader is asked to merge and then delete it.
            if(legacyFileName.length() > 0 && !AudioCacheService.isNotFound(service, legacyFileName)
                    && !legacyFileName.equals(service.currentFileName))
            {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app214383.extra.FILENAME", legacyFileName);
                intent.putExtra("com.mivorio.dev230101.app214383.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // A new task is created on every connection because an AsyncTask instance can be
            // executed only once.
            Audio20772.this.cacheTask = Audio20772.this.new CacheSyncTask();
            Audio20772.this.cacheTask.activity = Audio20772.this;
            Audio20772.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio20772.this.cacheBound = false;
            Audio20772.this.pendingLoader = null;
        }
    };

    /**
     * On connect, adopts the player's playlist when it is the same list, so index and state are
     * shared with the service, or gives the player this playlist when the player has none; then it
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            PlaylistAdapter adapter;

            Audio20772.this.player = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio20772.this.serviceBound = true;
            if(Audio20772.this.playlist != null && Audio20772.this.player != null)
            {
                Playlist playerPlaylist = Audio20772.this.player.getPlaylist();
                // A player playlist that is non-empty but different is left untouched, so binding
                // alone does not replace a list another screen is playing.
                if(playerPlaylist != null && playerPlaylist.size() != 0)
                {
                    // Taking the player's own object rather than the local copy keeps the current
                    // index and shuffle state that the service has moved on.
                    if(Audio20772.this.playlist.isSamePlaylist(playerPlaylist))
                    {
                        Audio20772.this.playlist = playerPlaylist;
                        Audio20772.this.player.playerType = 1;
                        Audio20772.this.player.setContinuousPlay(false);
                        adapter = (PlaylistAdapter)Audio20772.this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playerPlaylist);
                    }
                }
                else
                {
                    Audio20772.this.player.setPlaylist(Audio20772.this.playlist);
                    Audio20772.this.player.playerType = 1;
                    Audio20772.this.player.setContinuousPlay(false);
                }
                if(Audio20772.this.autoPlayTrack >= 0)
                {
                    Audio20772.this.playTrack(Audio20772.this.autoPlayTrack);
                    Audio20772.this.autoPlayTrack = -1;
                    Audio20772.this.autoPlayFirst = false;
                }
                else if(Audio20772.this.autoPlayFirst)
                {
                    Audio20772.this.playTrack(0);
                    Audio20772.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio20772.this.serviceBound = false;
        }
    };

    /**
     * Second permission gate after write-settings: it needs WRITE_EXTERNAL_STORAGE. When granted
     * it calls setAsSound at once, mapping 1 to ringtone, 2 to notification and 3 to alarm;
     * otherwise it asks, first through a rationale dialog when the system suggests one.
     */
    private void requestSoundPermission(final int typeIndex, int trackIndex)
    {
        this.pendingType = typeIndex;
        this.pendingTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch(id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so onRequestPermissionsResult
                                // receives 1, 2 or 3 and knows which sound to set.
                                ActivityCompat.requestPermissions(Audio20772.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio20772.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale drops the pending request
                                // so a later grant cannot set a stale sound.
                                Audio20772.this.pendingType = -1;
                                Audio20772.this.pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                Audio20772.this.pendingType = -1;
                                Audio20772.this.pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio20772.this.pendingType = -1;
                        Audio20772.this.pendingTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, typeIndex);
            }
        }
        else
        {
            // A type other than 1 to 3 sets nothing, but the pending state is still cleared below.
            switch(typeIndex)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }

    /**
     * Called from the stream-info callbacks when a live stream lookup ends. It drops the task and
     * pending item, then on the handler's thread removes the progress dialog (3) and shows the
     * info dialog (2) filled with the stream's status lines.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler == null)
            return;
        this.handler.post(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    String text;

                    Audio20772.this.removeDialog(3);
                    // TrackMetadata.empty() is compared by identity; the error callback passes
                    // exactly that object, so only the item title is shown and the status text
                    // stays empty.
                    if(metadata == null || metadata == TrackMetadata.empty())
                    {
                        Audio20772.this.trackInfoTitle = item.title;
                        text = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty current song title goes under the item title after a blank
                        // line. Example: item "Radio One" and song "Song X" give "Radio One", an
                        // empty line, then "Song X".
                        Audio20772.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // serverStatus 0 selects the offline string and any other value online;
                        // the current and unique listener, peak, max and bitrate lines follow, one
                        // per line.
                        text = Audio20772.this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            Audio20772.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            Audio20772.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            Audio20772.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            Audio20772.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Audio20772.this.trackInfoShoutcast = text;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for a
                    // stream.
                    Audio20772.this.trackInfoArtist = "";
                    Audio20772.this.trackInfoAlbum = "";
                    Audio20772.this.trackInfoYear = "";
                    Audio20772.this.trackInfoDescription = item.description;
                    Audio20772.this.trackInfoScrollY = 0;
                    Audio20772.this.showingTrackInfo = true;
                    Audio20772.this.showDialog(2);
                    isDifferentBad7Html(item.uri);
                }
            }
        );
    }

    /**
     * Shows dialog 2 with the item's own title, artist, album, year and description and no stream
     * status; used for non-live items once their info task ends or fails. Posting to the handler
     * lets the task callbacks call it from any thread.
     */
    private void showItemTrackInfo(final AudioItem item)
    {
        if(this.handler == null)
            return;
        this.handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                Audio20772.this.removeDialog(3);
                Audio20772.this.trackInfoTitle = item.title;
                Audio20772.this.trackInfoArtist = item.artist;
                Audio20772.this.trackInfoAlbum = item.album;
                Audio20772.this.trackInfoYear = item.year;
                Audio20772.this.trackInfoShoutcast = "";
                Audio20772.this.trackInfoDescription = item.description;
                Audio20772.this.trackInfoScrollY = 0;
                Audio20772.this.showingTrackInfo = true;
                Audio20772.this.showDialog(2);
            }
        });
    }

    // Makes the player take over the newly loaded playlist while keeping its current track selected
    private void syncWithPlayerPlaylist(Playlist newPlaylist)
    {
        // Without a player or a new playlist nothing is changed.
        if(this.player != null && newPlaylist != null)
        {
            Playlist playerPlaylist = this.player.getPlaylist();
            if(playerPlaylist != null)
            {
                // The field-by-field comparison decides whether the activity's current list still
                // equals the player's; the same reference counts as equal at once.
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean unchanged;
                if(current == playerPlaylist)
                    unchanged = true;
                else if(current != null)
                    unchanged = EqualityUtils.equal(playerPlaylist.origin, current.origin)
                            && EqualityUtils.equal(playerPlaylist.id, current.id)
                            && EqualityUtils.equal(playerPlaylist.title, current.title)
                            && EqualityUtils.equal(playerPlaylist.folder, current.folder)
                            && EqualityUtils.equal(playerPlaylist.shuffleMode, current.shuffleMode)
                            && EqualityUtils.equal(playerPlaylist.description, current.description)
                            && EqualityUtils.equal(playerPlaylist.repeatMode, current.repeatMode)
                            && EqualityUtils.equal(playerPlaylist.lastUpdated, current.lastUpdated)
                            && EqualityUtils.equal(playerPlaylist.items, current.items)
                            && EqualityUtils.equal(playerPlaylist.ownerClassName, current.ownerClassName);
                else
                    unchanged = false;
                // Only when they differ is the player's current track carried over, and only if
                // the new list is the same playlist; otherwise the method returns without handing
                // it to the player.
                if(!unchanged)
                {
                    if(!playerPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The player list's own index is used while it still points at the player's
                    // current item; otherwise the item is searched in the new list, first with
                    // equals and then by case-insensitive URI. Example: a current item whose uri
                    // differs from item 4's only in case gives index 4.
                    int index = playerPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameItem(playerPlaylist.getItem(index), this.player.getCurrentItem()))
                    {
                        AudioItem currentItem = this.player.getCurrentItem();
                        index = -1;
                        if(currentItem != null)
                        {
                            if(newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for(int i = 0; i < size; i++)
                                {
                                    if(currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if(index == -1)
                            {
                                String uri = currentItem.uri;
                                if(newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for(int i = 0; i < size; i++)
                                    {
                                        if(uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the player's shuffle history, so it continues from the
                // order the player has already used.
                newPlaylist.shuffleHistory = this.player.getShuffleHistory();
            }
            // Reached also when the player had no playlist, so a bound player always ends up
            // holding the new list.
            this.player.setPlaylist(newPlaylist);
            this.player.playerType = 1;
        }
    }

    /**
     * Applies the mode to player and playlist and stores its name under REPEAT_MODE in the
     * SoundBoardActivity preferences, which loadRepeatMode reads back; getRepeatMode therefore
     * prefers the stored value. A non-empty toastText reuses one Toast so rapid taps replace the
     * message instead of queuing several.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText)
    {
        if(this.player != null)
            this.player.setRepeatMode(repeatMode);
        if(this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev230101.app214383.SoundBoardActivity", MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
        {
            if(this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(this.toast != null)
            {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the button id; the cancel listener
     * covers dismissal with back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns true when uri differs from lastBadHtml, that is, this stream did not fail on the
     * last lookup; a null uri returns false.
     */
    private boolean isDifferentBad7Html(String uri)
    {
        if(uri == null)
            return false;
        String oldHtml = this.lastBadHtml;
        if(uri.equals(oldHtml))
            return false;
        return true;
    }

    /**
     * First permission gate: on OK it opens the system screen for modifying settings for this
     * package with request code 50, and onActivityResult re-checks canWriteSettings before
     * continuing to requestSoundPermission with the pending type and track.
     */
    private void requestWriteSettingsPermission(final int typeIndex, int trackIndex)
    {
        this.pendingType = typeIndex;
        this.pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch(id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev230101.app214383"));
                        Audio20772.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio20772.this.pendingType = -1;
                        Audio20772.this.pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        Audio20772.this.pendingType = -1;
                        Audio20772.this.pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio20772.this.pendingType = -1;
                Audio20772.this.pendingTrack = -1;
            }
        });
    }

    /**
     * Stores the text for onSaveInstanceState and writes it to the title view, looking the view up
     * again when playTrack or onStop cleared the cached reference.
     */
    private void setStatusText(String status)
    {
        statusText = status;
        if(this.titleView == null)
            this.titleView = findViewById(R.id.track_title);
        if(this.titleView != null)
            this.titleView.setText(status);
    }

    /**
     * Marks the index current, gives the player this playlist and sends its play action with
     * TRACK_INDEX through startService, so playback survives unbinding; when not bound it also
     * binds with the same intent. Nothing is sent without a player or when the adapter has no item
     * at that index.
     */
    private void playTrack(int clickedPosition)
    {
        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(clickedPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(clickedPosition) : null;
        if(item != null && this.player != null)
        {
            this.player.setPlaylist(this.playlist);
            this.player.playerType = 1;
            this.player.setContinuousPlay(false);
            Intent intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
            intent.putExtra("com.mivorio.dev230101.app214383.extra.TRACK_INDEX", clickedPosition);
            this.startService(intent);
            // Drops the cached title view so the next setStatusText looks it up again.
            this.titleView = null;
            if(this.serviceBound == false)
            {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item; live streams,
     * and ringtones on devices without telephony, are refused with a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int itemIndex, int type)
    {
        if(isExternalStorageMounted())
        {
            if(this.playlist != null)
            {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex))
                {
                    item = this.playlist.getItem(itemIndex);
                }
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if(isPhoneDevice() == false && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app214383.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev230101.app214383.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app214383.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers may pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Lower-cases the activity type and appends _event, giving "soundboard_event".
     */
    private static String getEventName()
    {
        String activityType = "Soundboard";
        activityType = activityType.toLowerCase();
        return activityType + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio20772_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Transport buttons send the player's actions through startService. Prev and next go to the
     * player only while it holds this playlist; otherwise they move this playlist's current index
     * locally and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            if(v.getId() == R.id.play)
            {
                if(this.player != null)
                {
                    this.player.setPlaylist(this.playlist);
                    this.player.playerType = 1;
                    Intent serviceIntent = new Intent(this.player.getPlayAction(), null,
                            this, this.player.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist.
                    serviceIntent.putExtra("com.mivorio.dev230101.app214383.extra.TRACK_INDEX", this.playlist != null ?
                        this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev230101.app214383.extra.PLAYER_TYPE", 1);
                    this.startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(v.getId() == R.id.pause)
            {
                if(this.player != null)
                {
                    Intent serviceIntent = new Intent(this.player.getPauseAction(), null, this, this.player.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if(v.getId() == R.id.stop)
            {
                if(this.player != null)
                {
                    Intent serviceIntent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if(v.getId() == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(this.player.getPreviousAction(), null, this, this.player.getClass());
                    this.startService(serviceIntent);
                }
                else if(this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(v.getId() == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(this.player.getNextAction(), null, this, this.player.getClass());
                    this.startService(serviceIntent);
                }
                else if(this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(v.getId() == R.id.indicator_shuffle)
            {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.getString(R.string.audio_shuffle_is_on);
                else
                    this.getString(R.string.audio_shuffle_is_off);
            }
            else if(v.getId() == R.id.indicator_repeat)
            {
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a type and track are pending, the storage check follows;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(this.pendingType != -1 && this.pendingTrack != -1)
                    this.requestSoundPermission(pendingType, pendingTrack);
            }
            else
            {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Prefers the stored mode; loadRepeatMode defaults to OFF when nothing is stored, so the
     * playlist and player fallbacks apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
        {
            if(this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if(this.player != null)
                repeatMode = this.player.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The result is SEQUENTIAL: the starting value is non-null, so the branch below is skipped.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            if(this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if(this.player != null)
                shuffleMode = this.player.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the name saved by setRepeatMode and converts it with valueOf; a stored name that
     * matches no RepeatMode constant would make valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev230101.app214383.SoundBoardActivity", MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            String modeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Sets up the list, button listeners and ad banner, restores dialog and spinner state from the
     * bundle, and obtains the playlist: through the manager when expandable, or built from
     * resource arrays and shown at once otherwise. If the manager is already loading or expanding,
     * its reply arrives through playlistReceiver, so only the flags and spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio20772_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Every listed id must exist in the layout, since findViewById's result is used without a
        // null check.
        for(int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_repeat, R.id.indicator_shuffle})
            findViewById(id).setOnClickListener(this);
        int index = -1;
        // The screen's index is found by matching the full class name against package + "." + each
        // entry of the class-name array. For example, the entry "Audio20772" matches
        // "com.mivorio.dev230101.app214383.Audio20772". With no match, the index is -1.
        if(activityIndex == index)
        {
            String[] array = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            final String CLASS_PREFIX = this.getPackageName() + ".";
            int length = array.length;
            for(index = 0; index < length; ++index)
            {
                if(className.equals(CLASS_PREFIX + array[index]))
                    break;
            }
            // The loop leaves index equal to length when no entry matched, and that becomes -1.
            if(index >= length)
                index = -1;
            activityIndex = index;
        }
        // A saved pendingItem means a track-info fetch was interrupted by recreation; with it, or
        // with the info dialog open, the playlist is loaded with a max age of 0.
        boolean waitingForTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                waitingForTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if(intent != null)
        {
            // -1 when the extra is absent, meaning no track is to start on its own.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if(Audio20772_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // 24 * 60 * 60000 is one day in milliseconds (86,400,000).
                loadPlaylist(showingTrackInfo || waitingForTrackInfo ? 0 : 24 * 60 * 60000);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio20772/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources resources = this.getResources();
                // The four arrays are passed in the same order expandPlaylist sends their ids to
                // the manager.
                builder.setTracks(resources.getStringArray(R.array.Audio20772_track_files),
                    resources.getStringArray(R.array.Audio20772_track_titles),
                    resources.getStringArray(R.array.Audio20772_track_descriptions),
                    resources.getStringArray(R.array.Audio20772_track_types));
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if(savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            // A running expansion shows the spinner; a plain load does not.
            if(Audio20772_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
            this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            // Stored for onPause, which stops playback only when the rotation has not changed.
            this.rotationAtStart = display.getRotation();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the player holds this playlist, so playback started elsewhere
     * does not touch this screen. State changes redraw the rows, position updates move the seek
     * bar and time label, and errors appear in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingThisPlaylist() == false)
            {
                return;
            }
            if("com.mivorio.dev230101.app214383.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev230101.app214383.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio20772.this.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev230101.app214383.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Audio20772.this.seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev230101.app214383.extra.SEEK_POSITION", 0);
                    // The bar's range is the track's length, so the progress is in ms as well.
                    Audio20772.this.seekBar.setMax(Audio20772.this.player.getDuration());
                    Audio20772.this.seekBar.setProgress(pos);
                    if(Audio20772.this.currentTimeView == null)
                        Audio20772.this.currentTimeView = findViewById(R.id.time_current);
                    if(Audio20772.this.currentTimeView != null)
                        Audio20772.this.currentTimeView.setText(TimeFormatter.format(pos));
                }
            }
            else if("com.mivorio.dev230101.app214383.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev230101.app214383.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev230101.app214383.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214383.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    Audio20772.this.setStatusText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev230101.app214383.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev230101.app214383.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with
     * the current repeat and shuffle modes, sync it to the player and redraw; LOADED also saves it
     * back and EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying = false;
                if(Audio20772.this.player != null)
                {
                    // isPlaying is computed against the old list before the field is replaced: the
                    // player gets the new list only if it had no playlist or was on this screen's
                    // list.
                    isPlaying = Audio20772.this.player.getPlaylist() == null ||
                        Audio20772.this.player.getPlaylist().isSamePlaylist(Audio20772.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist changedPlaylist = Audio20772_PlaylistManager.getCurrentPlaylist();
                if(changedPlaylist != null)
                {
                    Audio20772.this.playlist = changedPlaylist;
                    Audio20772.this.playlist.repeatMode = repeatMode;
                    Audio20772.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshList so an auto-play started there sees the
                    // player already holding the new list.
                    Audio20772.this.syncWithPlayerPlaylist(Audio20772.this.playlist);
                    Audio20772.this.refreshList();
                    Audio20772.this.savePlaylist();
                    if(isPlaying)
                    {
                        Audio20772.this.player.setPlaylist(Audio20772.this.playlist);
                        Audio20772.this.player.playerType = 1;
                    }
                }
            }
            else if("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            else if("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = false;
                if(Audio20772.this.player != null)
                {
                    isPlaying = Audio20772.this.player.getPlaylist() == null ||
                        Audio20772.this.player.getPlaylist().isSamePlaylist(Audio20772.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist changedPlaylist = Audio20772_PlaylistManager.getCurrentPlaylist();
                if(changedPlaylist != null)
                {
                    Audio20772.this.playlist = changedPlaylist;
                    Audio20772.this.playlist.repeatMode = repeatMode;
                    Audio20772.this.playlist.shuffleMode = shuffleMode;
                    Audio20772.this.syncWithPlayerPlaylist(Audio20772.this.playlist);
                    Audio20772.this.refreshList();
                    if(isPlaying)
                    {
                        Audio20772.this.player.setPlaylist(Audio20772.this.playlist);
                        Audio20772.this.player.playerType = 1;
                    }
                }
                hideRefreshAction();
            }
            else if("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // don't need to do anything
            }
            else if("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING needs action here,
                // hiding the spinner started by expandPlaylist.
                String data = intent.getStringExtra("com.mivorio.dev230101.app214383.PlaylistManager.extra.STATUS");
                if(data != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back with getGroupId and getItemId. The
     * ringtone entry needs telephony, and download entries appear only for downloadable, non-live
     * items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if(this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(this.ringtoneAllowed && this.isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(this.notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(this.alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(this.shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if(item != null && item.isDownloadable() && !item.trackType.isLiveStream())
            {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * True only when a player exists and this screen's playlist is the same playlist the player
     * holds.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.player != null) {
            Playlist playerPlaylist = this.player.getPlaylist();
            if (this.playlist != null && this.playlist.isSamePlaylist(playerPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched, and
     * cancelling it cancels the running task. Dialog 2 holds the track-info layout, filled by
     * onPrepareDialog each time it is shown; closing it clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(Audio20772.this.metadataTask != null)
                        {
                            Audio20772.this.metadataTask.cancel(true);
                            Audio20772.this.metadataTask = null;
                            Audio20772.this.pendingItem = null;
                            Audio20772.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio20772.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio20772.this.showingTrackInfo = false;
                    }
                }).create();
                break;
        }
        return dialog;
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu and returns true for every handled
     * group; unknown groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        int position = item.getItemId();
        if(position != -1)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 12:
                    if(this.playlist != null)
                    {
                        AudioItem targetItem = this.playlist.getItem(position);
                        if(targetItem != null)
                        {
                            if(targetItem.isDownloadable() && !targetItem.trackType.isLiveStream())
                            {
                                // Without a bound cache service the download is requested by an
                                // intent to AudioCacheService with AUTOPLAY false.
                                if(this.cacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev230101.app214383.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", targetItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                this.cacheService.downloadIfMissing(targetItem.uri);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null)
                    {
                        AudioItem queueItem = this.playlist.getItem(position);
                        if(queueItem != null)
                        {
                            AudioCacheService service = this.cacheService;
                            String uri = queueItem.uri;
                            if(service.cache != null && uri != null && uri.length() > 0)
                            {
                                // Only a queued or running download can be cancelled
                                CacheItem.CacheItemState state = service.cache.getStatus(uri);
                                if(state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.mivorio.dev230101.app214383.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214383.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev230101.app214383.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null)
                    {
                        AudioItem playItem = this.playlist.getItem(position);
                        if(playItem != null && playItem.isDownloadable() && !playItem.trackType.isLiveStream())
                        {
                            // Separate request codes from RequestCodeGenerator keep the play and
                            // load PendingIntents distinct, since PendingIntents that differ only
                            // in extras would otherwise match each other.
                            int playRequestCode = RequestCodeGenerator.next();
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev230101.app214383.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev230101.app214383.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev230101.app214383.extra.PLAYER_TYPE", 1);
                            if(this.playlist != null)
                                playIntent.putExtra("com.mivorio.dev230101.app214383.extra.PLAYLIST_ID",
                                        this.playlist.id);
                            // The play intent also carries the playlist id, the manager's key
                            // prefix and a PendingIntent that loads this screen's saved playlist
                            // file.
                            playIntent.putExtra("com.mivorio.dev230101.app214383.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio20772_PlaylistManager.getKeyPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev230101.app214383.extra.TITLE", title);
                            Intent loadIntent = Audio20772_PlaylistManager.createLoadIntent(this, "Audio20772_playlist.json");
                            playIntent.putExtra("com.mivorio.dev230101.app214383.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                            if(playPendingIntent != null)
                            {
                                // With a bound cache service the download is started directly with
                                // the play PendingIntent; otherwise a DOWNLOAD intent carries the
                                // same PendingIntent with AUTOPLAY true.
                                if(this.cacheService != null)
                                    this.cacheService.download(playItem.uri, false, true, playPendingIntent);
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev230101.app214383.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev230101.app214383.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else
                            break;
                    }
                    break;
                case 16:
                    if(this.player != null && this.playlist != null)
                    {
                        // Pause acts only when the row is the current item of the playlist the
                        // player holds, so pausing another row does nothing.
                        if(this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.player.playerType = 1;
                            this.player.setContinuousPlay(false);
                            Intent pauseIntent = new Intent(this.player.getPauseAction(), null, this, this.player.getClass());
                            this.startService(pauseIntent);
                        }
                        break;
                    }
                    break;
                case 17:
                    if(this.player != null && this.playlist != null)
                    {
                        if(this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.player.playerType = 1;
                            this.player.setContinuousPlay(false);
                            Intent stopIntent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Reset releases the player's track first when the row is the one playing,
                    // then asks the cache service to reset the item's key; for other rows a change
                    // is counted only when a cache service is bound.
                    boolean changed = false;
                    if(this.player != null && this.playlist != null)
                    {
                        if(this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.player.playerType = 1;
                            this.player.setContinuousPlay(false);
                            this.player.releaseTrack();
                            if(this.cacheService != null)
                            {
                                this.cacheService.resetItem(this.playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        }
                        else
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.resetItem(this.playlist.getItemKey(position), 0);
                                changed = true;
                            }
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                            if(rvAdapter != null)
                                rvAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 19:
                    if(this.playlist != null)
                    {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if(deleteItem != null)
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.deleteCached(deleteItem.uri);
                                break;
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev230101.app214383.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev230101.app214383.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                                break;
                            }
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null)
                    {
                        AudioItem detailsItem = this.playlist.getItem(position);
                        if(detailsItem != null)
                        {
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // pendingItem.
                            this.pendingItem = detailsItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Sound entries first need write-settings; without it
                // requestWriteSettingsPermission takes over and the flow resumes in
                // onActivityResult.
                case 1:
                    if(this.ringtoneAllowed == false)
                        break;
                    if(canWriteSettings())
                        requestSoundPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    break;
                case 2:
                    if(this.notificationAllowed == false)
                        break;
                    if(canWriteSettings())
                        requestSoundPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    break;
                case 3:
                    if(this.alarmAllowed == false)
                        break;
                    if(canWriteSettings())
                        requestSoundPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    break;
                case 4:
                    if(this.shareAllowed == false)
                        break;
                    Intent intent = null;
                    if(this.playlist != null)
                    {
                        AudioItem sharedItem = this.playlist.getItem(position);
                        if(sharedItem != null)
                        {
                            // An empty text falls back to the listening_to string with this
                            // screen's title.
                            String shareText = this.buildListeningText(sharedItem);
                            if(shareText.length() == 0)
                            {
                                String title = ActivityTitles.getTitle(this, this.activityIndex);
                                shareText = this.getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        this.startActivity(intent);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Formats the item as title (artist, album, year), leaving out empty parts and the parentheses
     * when all three are empty, appends the uri for remote items, and wraps the whole in the
     * listening_to string. Example: title "Intro", artist "Band", no album, year "1999" give
     * "Intro (Band, 1999)". Without a title the uri alone is used.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String titleText = item.title;
            if(titleText != null && titleText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                if(includeArtist || includeAlbum || includeYear)
                {
                    titleText += " (";
                    if(includeArtist)
                    {
                        titleText += artist;
                        if(includeAlbum)
                        {
                            titleText += ", " + album;
                        }
                        if(includeYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if(includeAlbum)
                    {
                        titleText += album;
                        if(includeYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if(includeYear)
                    {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if(item.isRemote())
                    titleText += (titleText.length() > 0 ? " " : "") + item.uri;
                text = titleText;
            }
            else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = uri;
            }
        }
        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Share is shown as an always-visible action only when showShareAction is set and is removed
     * otherwise; refresh is kept only when needRefreshAction is set, captured in refreshMenuItem,
     * and a parked spinner request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any running info fetch and drops the player reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if(this.player != null && this.retainingConfig == false)
        {
            if(this.player.isPlaying())
            {
                Intent serviceIntent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                this.startService(serviceIntent);
            }
        }
        if(this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.player = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here and passes the rest to the superclass; the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same row once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.stop:
                if(this.player != null)
                {
                    Intent playerIntent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                    this.startService(playerIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Builds the share text from the player's now-playing text (unless it is the
                // no_track placeholder) plus the uri of a remote current item; otherwise from the
                // playlist's current item; otherwise from this screen's title.
                String text = "";
                if(this.player != null && this.player.isActive())
                {
                    String title = this.player.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                        title.equals(this.getString(R.string.no_track)) == false)
                    {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = this.player.getCurrentItem();
                    if(playingItem != null && playingItem.isRemote())
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += playingItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.buildListeningText(currentItem);
                }
                if(text.length() == 0)
                {
                    String title = ActivityTitles.getTitle(this, this.activityIndex);
                    text = this.getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
        }
        if(handled == false)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Stops playback when the screen is paused with the same rotation it started with; a changed
     * rotation points to recreation, so playback continues. It also saves the scroll position and
     * clears retainingConfig.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(this.player != null && this.player.isPlaying())
        {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if(display != null)
            {
                int rotation = display.getRotation();
                if(this.rotationAtStart == rotation)
                {
                    Intent stopIntent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                    this.startService(stopIntent);
                }
            }
        }
        this.saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills each field of the info layout, hiding heading, divider and value
     * together when a field is empty. For dialog 3, starts the matching info task: live streams
     * query the stream unless their last lookup failed, assets open a file descriptor under the
     * playlist folder, and other items use a URL task; each path ends in showTrackInfo or
     * showItemTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                        this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                View subheading = this.trackInfoView.findViewById(R.id.artist_heading);
                View subheadingLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if(subheading != null)
                        subheading.setVisibility(View.VISIBLE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.VISIBLE);
                    if(valueText != null)
                    {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(subheading != null)
                        subheading.setVisibility(View.GONE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.GONE);
                    if(valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                subheading = this.trackInfoView.findViewById(R.id.album_heading);
                subheadingLine = this.trackInfoView.findViewById(R.id.album_line);
                valueText = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if(subheading != null)
                        subheading.setVisibility(View.VISIBLE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.VISIBLE);
                    if(valueText != null)
                    {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(subheading != null)
                        subheading.setVisibility(View.GONE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.GONE);
                    if(valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                subheading = this.trackInfoView.findViewById(R.id.year_heading);
                subheadingLine = this.trackInfoView.findViewById(R.id.year_line);
                valueText = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if(subheading != null)
                        subheading.setVisibility(View.VISIBLE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.VISIBLE);
                    if(valueText != null)
                    {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(subheading != null)
                        subheading.setVisibility(View.GONE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.GONE);
                    if(valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                subheading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                subheadingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if(subheading != null)
                        subheading.setVisibility(View.VISIBLE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.VISIBLE);
                    if(valueText != null)
                    {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(subheading != null)
                        subheading.setVisibility(View.GONE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.GONE);
                    if(valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                subheading = this.trackInfoView.findViewById(R.id.description_heading);
                subheadingLine = this.trackInfoView.findViewById(R.id.description_line);
                valueText = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if(subheading != null)
                        subheading.setVisibility(View.VISIBLE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.VISIBLE);
                    if(valueText != null)
                    {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content, restoring the offset saved across recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(subheading != null)
                        subheading.setVisibility(View.GONE);
                    if(subheadingLine != null)
                        subheadingLine.setVisibility(View.GONE);
                    if(valueText != null)
                        valueText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            if(this.pendingItem != null)
            {
                final AudioItem item = this.pendingItem;
                if(item.trackType.isLiveStream())
                {
                    // A stream whose last lookup failed skips the query and shows the empty info
                    // at once.
                    if(this.isDifferentBad7Html(item.uri))
                    {
                        this.pendingItem = item;
                        LoadTask.Callback callback = new LoadTask.Callback()
                        {
                            @Override
                            public void onError(LoadTask task, int errorCode, String errorMsg, boolean errorCanRetry)
                            {
                                // Recording the uri makes the next request for this stream go
                                // straight to the empty info.
                                Audio20772.this.lastBadHtml = item.uri;
                                Audio20772.this.showTrackInfo(item, TrackMetadata.empty());
                            }

                            @Override
                            public void onProgress(LoadTask task, Object progress)
                            {
                            }

                            @Override
                            public void onComplete(LoadTask task, boolean cancelled)
                            {
                                TrackMetadata metadata = null;
                                // The cast relies on only StreamInfoTask using this callback.
                                if(task != null)
                                    metadata = ((StreamInfoTask)task).getMetadata();
                                Audio20772.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                else
                {
                    this.pendingItem = item;
                    LoadTask.Callback callback = new LoadTask.Callback()
                    {
                        @Override
                        public void onError(LoadTask task, int errorCode, String errorMsg, boolean errorCanRetry)
                        {
                            Audio20772.this.metadataTask = null;
                            Audio20772.this.pendingItem = null;
                            Audio20772.this.showItemTrackInfo(item);
                        }

                        @Override
                        public void onProgress(LoadTask task, Object progress)
                        {
                        }

                        @Override
                        public void onComplete(LoadTask task, boolean cancelled)
                        {
                            Audio20772.this.metadataTask = null;
                            Audio20772.this.pendingItem = null;
                            Audio20772.this.showItemTrackInfo(item);
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback, item);
                        this.metadataTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist.folder;
                            // Example: folder "sounds" and uri "beep.mp3" open asset
                            // "sounds/beep.mp3"; an empty or null folder uses the uri as is.
                            if(folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException ioexception) {
                            // If the asset cannot be opened, the dialog still shows the item's own
                            // fields instead of waiting.
                            ioexception.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                showItemTrackInfo(item);
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback, item);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    return;
                }
            }
            // Reached when no item is pending; the progress dialog is then removed on the
            // handler's thread.
            if(this.handler != null) {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        Audio20772.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode, with OFF and any
     * unknown mode checking the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = repeatMenu.findItem(modeItemId);
                if(modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes, and the sound is set only when the
     * first result is a grant; pending state is cleared on every outcome, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * For expandable playlists re-syncs on return: an EXPANDED status expands again from
     * resources, and SAVED reloads the saved copy with the one-day max age; other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio20772_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                int maxAge = 24 * 60 * 60000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming destroy as a configuration change so onDestroy leaves playback running.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads back; the scroll offset is read from the live dialog
     * view only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player through SoundboardService with its START action and the cache service when
     * not already bound, looks up the seek bar again, and registers the three receivers once each;
     * onStop reverses every step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if(this.serviceBound == false && this.serviceStarting == false)
        {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev230101.app214383.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214383.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if(this.cacheBound == false)
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        this.seekBar = findViewById(R.id.seek_bar);
        if(this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214383.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214383.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214383.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214383.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214383.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if(this.audioReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214383.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214383.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214383.Audio20772.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers, drops view references that
     * onStart or setStatusText look up again, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable) {
            if(Audio20772_PlaylistManager.isSavingOrExpanding(this) == false)
                savePlaylist();
        }
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int profileColor, int foregroundColor)
    {
        // A colour of -1 is ignored and the previous toolbar colour is kept.
        if(profileColor != -1)
        {
            this.toolbarColor = profileColor;
        }
    }

    /**
     * Stops playback when the user leaves via home or a similar action, unless the activity is
     * being recreated.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if(this.player != null && this.retainingConfig == false)
        {
            if(this.player.isPlaying())
            {
                Intent serviceIntent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                this.startService(serviceIntent);
            }
        }
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Only a read-write mount counts here, unlike CacheSyncTask, which also accepts read-only
     * storage.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
