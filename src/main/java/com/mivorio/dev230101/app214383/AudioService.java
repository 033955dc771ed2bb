package com.mivorio.dev230101.app214383;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as started intents (play,
 * pause, stop, previous, next); bound clients read the state directly. Every change is broadcast
 * locally: STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (every second
 * while playing) and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.mivorio.dev230101.app214383.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The running instances, so the playlist manager can hand them a playlist from its worker
     * thread. Added in onCreate, removed in onDestroy.
     */
    private static final Set<AudioService> instances = new CopyOnWriteArraySet<>();

    public int playerType;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean continuousPlay;

    private MediaPlayer mediaPlayer;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean streaming;

    // A PLAY request waiting for its playlist to be loaded: the playlist id, track, title and
    // the intent that loads the playlist.
    private String waitingPlaylistId;
    private int waitingTrack = -1;
    private String waitingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself only while PLAYING. setState removes it before
            // posting it again, so only one chain runs.
            if (state == State.PLAYING) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted work, such as playlist deliveries from the worker thread, runs on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instances.add(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The player type from the binding intent is used; without that extra the old value is
        // kept.
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            if (action.equals(getPlayAction())) {
                onPlayRequest(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
                // Playback is stopped first, so its broadcasts go out before the service ends.
                stopSelf();
            } else if (action.equals(getPreviousAction())) {
                // A track starts only when previous or next reports that the playlist moved.
                if (this.playlist != null && this.playlist.previous())
                    startTrack(this.playlist.getCurrentItem(), null);
            } else if (action.equals(getNextAction())) {
                if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.MANUAL))
                    startTrack(this.playlist.getCurrentItem(), null);
            }
            // START only creates the service; there is nothing to do.
        }
        // After the process is killed, the service is not restarted until the next command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        // Pending position updates and playlist deliveries are dropped before the player is
        // released.
        this.handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist other than the one held, with a load intent, sends that intent and
     * waits: onPlaylistLoaded or onPlaylistExpanded then plays the track. Otherwise the track of
     * the held playlist is played; an index below 0 means its current track, or the first.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY without a load intent or a playlist id falls through to the held playlist, even
        // if the ids differ.
        if (loadIntent != null && playlistId != null
                && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.waitingPlaylistId = playlistId;
            // A second request before the load arrives replaces the waiting one.
            this.waitingTrack = index;
            this.waitingTitle = title;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The wait is cleared, so a later delivery of that playlist does not start the
                // track.
                this.waitingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (this.playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        play(index, title);
    }

    private void play(int index, String title) {
        if (index < 0)
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        // An invalid index is ignored, and nothing is broadcast.
        if (!this.playlist.isValidIndex(index))
            return;
        this.playlist.setCurrentIndex(index);
        AudioItem item = this.playlist.getItem(index);
        // A paused track asked for again resumes where it was.
        if (this.state == State.PAUSED && AudioItem.isSameItem(item, this.currentItem)) {
            this.mediaPlayer.start();
            setState(State.PLAYING);
            return;
        }
        startTrack(item, title);
    }

    /**
     * Opens the track in a new MediaPlayer: a downloaded copy from the cache, an asset from the
     * playlist's folder, or else the uri itself (a remote track or live stream is streamed).
     */
    private void startTrack(AudioItem item, String title) {
        // Releasing first means callbacks from the old player fail the identity checks and are
        // ignored.
        releasePlayer();
        this.currentItem = item;
        if (item == null) {
            setState(State.STOPPED);
            return;
        }
        this.nowPlayingText = !TextUtils.isEmpty(title) ? title
                : !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        // Reset here, so only the last branch below can mark the track as streaming.
        this.streaming = false;
        broadcast("TRACK_CHANGED");
        broadcast("NOW_PLAYING_TEXT_CHANGED");
        MediaPlayer player = new MediaPlayer();
        this.mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy whose file still exists is used first, even for remote tracks.
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = this.playlist != null ? this.playlist.folder : null;
                String path = !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
                // A missing asset throws an IOException here, which leads to failTrack.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource and on failure too.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
                // && binds tighter than ||: the track streams if it is remote, or if it has a
                // live-stream type.
                this.streaming = item.isRemote() || item.trackType != null && item.trackType.isLiveStream();
            }
            setState(State.PREPARING);
            // Playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            failTrack();
        }
    }

    private static String getCachedPath(String uri) {
        // Only the cache registered as "audio_cache.dat" is used. If it is not registered, no
        // cached copy is played.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && uri != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != this.mediaPlayer)
            return;
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * A finished track advances as the repeat mode says: ONE_TRACK plays it again, ALL_TRACKS
     * wraps to the first track, OFF stops after the last one unless continuous play is on, which
     * starts over from the first track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.mediaPlayer)
            return;
        boolean advanced = this.playlist != null && this.playlist.next(Playlist.AdvanceType.AUTOMATIC);
        // Continuous play restarts at the first track only when next did not advance.
        if (!advanced && this.continuousPlay && this.playlist != null && this.playlist.size() > 0) {
            this.playlist.setCurrentIndex(0);
            advanced = true;
        }
        if (advanced) {
            startTrack(this.playlist.getCurrentItem(), null);
        } else {
            stop();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.mediaPlayer)
            failTrack();
        // Returning true marks the error as handled, so onCompletion is not called for it
        // afterwards.
        return true;
    }

    private void failTrack() {
        // The text is taken before stop clears it, so the error can name the track.
        String text = this.nowPlayingText;
        stop();
        broadcastError(getString(R.string.error_playing_track, text));
    }

    private void pause() {
        // A pause while preparing or already paused is ignored.
        if (this.state == State.PLAYING) {
            this.mediaPlayer.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        this.streaming = false;
        // The broadcast is sent only when there was text to clear.
        if (this.nowPlayingText != null) {
            this.nowPlayingText = null;
            broadcast("NOW_PLAYING_TEXT_CHANGED");
        }
        setState(State.STOPPED);
    }

    /** Stops playback and forgets the current track. */
    public void releaseTrack() {
        stop();
        // stop alone keeps currentItem; this also forgets the track.
        this.currentItem = null;
    }

    private void releasePlayer() {
        this.handler.removeCallbacks(this.positionUpdater);
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        // A repeated state sends no broadcast and does not restart the position updater.
        if (newState == this.state)
            return;
        this.state = newState;
        this.handler.removeCallbacks(this.positionUpdater);
        if (newState == State.PLAYING)
            this.handler.post(this.positionUpdater);
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(String name) {
        this.broadcastManager.sendBroadcast(newBroadcast(name));
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

    /** Called by the playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist manager's worker thread when it has rebuilt a playlist whose file
     * could not be loaded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        if (playlist == null)
            return;
        for (final AudioService service : instances) {
            // Each instance handles the playlist on its own main-thread handler, the thread that
            // owns its state.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(playlist);
                }
            });
        }
    }

    // Plays the waiting request once the playlist it names has arrived.
    private void onPlaylistReady(Playlist ready) {
        // A service not waiting for this id ignores the playlist, and its own wait, if any, stays
        // in place.
        if (this.waitingPlaylistId != null && this.waitingPlaylistId.equals(ready.id)) {
            this.waitingPlaylistId = null;
            setPlaylist(ready);
            // A waiting index of -1 plays the current track, or the first one.
            play(this.waitingTrack, this.waitingTitle);
        }
    }

    public void setContinuousPlay(boolean continuousPlay) {
        this.continuousPlay = continuousPlay;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** True while a track plays or is being prepared to play. */
    public boolean isPlaying() {
        return this.state == State.PLAYING || this.state == State.PREPARING;
    }

    public boolean isPaused() {
        return this.state == State.PAUSED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public boolean isActive() {
        return this.state != State.STOPPED;
    }

    /** The position in ms of the playing or paused track, -1 when there is none. */
    public int getCurrentPosition() {
        // While preparing or stopped this gives -1 without asking the player.
        if (this.mediaPlayer != null && (this.state == State.PLAYING || this.state == State.PAUSED))
            return this.mediaPlayer.getCurrentPosition();
        return -1;
    }

    /** The length in ms of the playing or paused track, -1 when there is none. */
    public int getDuration() {
        if (this.mediaPlayer != null && (this.state == State.PLAYING || this.state == State.PAUSED))
            return this.mediaPlayer.getDuration();
        return -1;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText != null ? this.nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the service's value is used when there is no playlist or
        // the playlist's mode is null.
        return this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is stored on the service as well, so it still applies to a later playlist whose
        // mode is null.
        this.repeatMode = repeatMode;
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null && this.playlist.shuffleMode != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public List<Integer> getShuffleHistory() {
        // The playlist's own list is returned. Without one, a new empty list comes back each time,
        // and changes to it are not kept.
        return this.playlist != null && this.playlist.shuffleHistory != null ? this.playlist.shuffleHistory : new ArrayList<Integer>();
    }
}
