/*
 * Drives the soundboard's playback by tapping rows and clicking buttons of the Audio20772 screen.
 * The tests then check the player service's state, its MediaPlayer data source through the
 * Robolectric shadow, the broadcasts it sends and what the screen shows. Each test starts with no
 * current playlist, a registered cache, a local server answering /stream and a receiver logging
 * every player broadcast. Time advances by idling the main looper in small steps, with host.pump()
 * before and after each step, so progress, completion and repeat follow emulated time.
 */
package com.mivorio.dev230101.app214383;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PlaybackTest {

    static final String P = "com.mivorio.dev230101.app214383.";
    static final String REMOTE = LocalServer.BASE + "/tracks/remote1.mp3", STREAM = LocalServer.BASE + "/stream";
    AndroidHost host;
    ActivityController<Audio20772> screen;
    final List<String> heard = new ArrayList<>();
    LocalServer server;

    @Before
    public void open() throws Exception {
        // Clears the static current playlist before the screen starts, so no test begins with a
        // playlist left by an earlier one.
        Audio20772_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AndroidHost();
        // By default the stream answers 4096 zero bytes as audio/mpeg; a test that needs a track
        // that can finish serves other bytes on the same path.
        server = new LocalServer().serve("/stream", 200, "audio/mpeg", new byte[4096]);
        IntentFilter filter = new IntentFilter();
        for (String a : "STATE_CHANGED TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED ERROR".split(" "))
            filter.addAction(P + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips the package prefix plus the 10 characters of "broadcast.", so a state
                // change to PLAYING is logged as "STATE_CHANGED PLAYING"; without a state extra
                // the second word is the literal "null".
                heard.add(i.getAction().substring(P.length() + 10) + " " + i.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio20772.class).setup();
        // Setup ends only once the fifth row is bound, the player holds a playlist and the
        // playlist file exists, so every test starts from an expanded, saved playlist.
        assertTrue(until(() -> list().findViewHolderForAdapterPosition(4) != null && player().getPlaylist() != null
                && new File(host.app.getFilesDir(), "Audio20772_playlist.json").exists()));
    }

    @After
    public void close() {
        // Only AudioService instances get onDestroy; server is null when open failed before
        // creating it.
        for (Service s : host.services.values())
            if (s instanceof AudioService)
                s.onDestroy();
        if (server != null)
            server.close();
    }

    RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    AudioService player() {
        // Looked up by SoundboardService's name but cast to AudioService, so the cast succeeds
        // only while that service is an AudioService.
        return (AudioService) host.service(SoundboardService.class.getName());
    }

    boolean until(BooleanSupplier cond) throws InterruptedException {
        // Each round idles 10 ms of looper time before the check, so conditions that depend on
        // emulated time can become true; callers assert the boolean result.
        return host.runUntil(() -> {
            idle(10);
            return cond.getAsBoolean();
        });
    }

    void idle(long ms) {
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    void tap(int row) throws InterruptedException {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        // The wait ends on a known position or on a stop, so a tap that fails to play also returns
        // instead of timing out.
        assertTrue(until(() -> player().getCurrentPosition() >= 0 || player().isStopped()));
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
        // 50 ms of looper time lets the intents and broadcasts caused by the click be delivered
        // before the caller asserts.
        idle(50);
    }

    int index() {
        return player().getPlaylist().getCurrentIndex();
    }

    static DataSource source(AudioService s) {
        // Reads the private mediaPlayer field by reflection and returns the source the shadow
        // recorded at setDataSource.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(s, "mediaPlayer")).getDataSource();
    }

    String status() {
        return ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void tappedRowsPlayThroughTheServiceAndTheScreenFollows() throws Exception {
        tap(0);
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("beep.wav")) {
            // Row 0 is the beep.wav asset, so the source must match that asset's descriptor, start
            // offset and length.
            assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), source(player()));
        }
        assertTrue(heard.containsAll(List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null",
                "STATE_CHANGED PREPARING", "STATE_CHANGED PLAYING", "POSITION_CHANGED null")));
        idle(50);
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_current).getVisibility());

        tap(4);
        assertTrue(player().isStreaming());
        assertEquals(DataSource.toDataSource(STREAM), source(player()));
        idle(2500);
        SeekBar bar = (SeekBar) screen.get().findViewById(R.id.seek_bar);
        // These exact values tie the test to how often the screen updates its bar and label;
        // changing that interval changes what 2500 ms of idling shows.
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", ((TextView) screen.get().findViewById(R.id.time_current)).getText().toString());

        click(R.id.pause);
        assertTrue(player().isPaused());
        click(R.id.play);
        // Play after pause resumes from the paused position instead of restarting at zero.
        assertTrue(player().getCurrentPosition() >= 2500);
        assertEquals(STREAM, player().getCurrentItem().uri);
        click(R.id.stop);
        assertTrue(player().isStopped());
        // The screen routes the volume keys to the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.get().getVolumeControlStream());
    }

    @Test
    public void repeatModeRulesNextPreviousAndCompletion() throws Exception {
        try (InputStream in = host.app.getAssets().open("beep.wav")) {
            // Serving the beep asset makes the stream a short finite track, so it can complete
            // within the idles below.
            server.serve("/stream", 200, "audio/wav", in.readAllBytes());
        }
        click(R.id.play);
        assertEquals(0, index());
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, index());
        click(R.id.prev);
        assertEquals(1, index());
        // 850 ms lets the track at index 1 finish, and with repeat off completion moves on to
        // index 2 and keeps playing.
        idle(850);
        assertEquals(2, index());
        assertTrue(player().isPlaying());

        // Indicator clicks cycle OFF, ONE_TRACK, ALL. Under one-track repeat, completion replays
        // index 2, which still sends TRACK_CHANGED.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        int changes = heard.size();
        idle(550);
        assertEquals(2, index());
        assertTrue(heard.subList(changes, heard.size()).contains("TRACK_CHANGED null"));
        assertTrue(player().isPlaying());
        // Next still advances under one-track repeat; only completion repeats.
        click(R.id.next);
        assertEquals(3, index());

        // The second click selects repeat-all, under which next on the last row, 4, wraps to 0 and
        // prev on 0 wraps to 4.
        click(R.id.indicator_repeat);
        tap(4);
        click(R.id.next);
        assertEquals(0, index());
        click(R.id.prev);
        assertEquals(4, index());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        // With repeat off, next on the last row keeps index 4 and playing, and completion then
        // stops the player instead of wrapping.
        click(R.id.next);
        assertEquals(4, index());
        assertTrue(player().isPlaying());
        idle(700);
        assertTrue(player().isStopped());
        tap(0);
        click(R.id.prev);
        assertEquals(0, index());

        // An explicit play intent with TRACK_INDEX 5, one past the five rows, leaves the current
        // index at 0.
        Intent beyond = new Intent(player().getPlayAction(), null, host.app, SoundboardService.class);
        host.app.startService(beyond.putExtra(P + "extra.TRACK_INDEX", 5));
        idle(50);
        assertEquals(0, index());
    }

    @Test
    public void errorsAreShownOnTheScreen() throws Exception {
        // Making the remote track's path answer 404 makes row 3 fail, and the title view then
        // shows the failure message with the track's title.
        server.serve("/tracks/remote1.mp3", 404, "text/plain", new byte[0]);
        tap(3);
        assertTrue(player().isStopped());
        assertEquals("Unable to play Remote track", status());

        // Changing the playlist's folder to "nosuch" makes the local row 0 fail too.
        player().getPlaylist().folder = "nosuch";
        tap(0);
        assertTrue(player().isStopped());
        assertEquals("Unable to play Beep", status());
    }

    @Test
    public void leavingTheScreenStopsPlaybackExceptOnRotation() throws Exception {
        // The screen reads rotation from the default display, so the test sets the display's
        // rotation before each configuration change or pause.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        tap(4);
        display.setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A change to landscape together with a changed display rotation must keep playback going
        // and rebind the list.
        screen.configurationChange(landscape).visible();
        assertTrue(until(() -> list().findViewHolderForAdapterPosition(4) != null));
        assertTrue(player().isPlaying());

        // userLeaving, as when the user presses home, stops playback.
        screen.userLeaving();
        idle(50);
        assertTrue(player().isStopped());

        tap(4);
        // With the rotation unchanged since the tap, a plain pause stops playback.
        screen.pause();
        idle(50);
        assertTrue(player().isStopped());

        screen.resume();
        tap(4);
        // Changing the rotation before the pause makes the pause keep playing, while destroy still
        // stops.
        display.setRotation(Surface.ROTATION_0);
        screen.pause();
        idle(50);
        assertTrue(player().isPlaying());
        screen.stop().destroy();
        idle(50);
        assertTrue(player().isStopped());
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceItsPlaylistIsExpanded() throws Exception {
        try (InputStream in = host.app.getAssets().open("chime.wav")) {
            server.serve("/tracks/remote1.mp3", 200, "audio/mpeg", in.readAllBytes());
        }
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen.get());
        // Builds the row's context menu as a long press would, then takes the entry whose group id
        // is 11.
        list().findViewHolderForAdapterPosition(3).itemView.createContextMenu(menu);
        MenuItem downloadAndPlay = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 11)
                downloadAndPlay = menu.getItem(i);
        // no saved playlist: the player's load intent ends in an expansion, which the player plays from
        assertTrue(new File(host.app.getFilesDir(), "Audio20772_playlist.json").delete());
        screen.get().onContextItemSelected(downloadAndPlay);
        String name = AudioService.class.getName();
        // The download starts a separate AudioService, not the soundboard service, so the wait
        // reads the host's service map by AudioService's class name.
        assertTrue(until(() -> host.services.containsKey(name) && ((AudioService) host.services.get(name)).getCurrentPosition() >= 0));
        AudioService audio = (AudioService) host.services.get(name);
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        // The player reads the cached file for the remote URI rather than the URL, so it is not
        // streaming.
        assertEquals(DataSource.toDataSource(AudioCacheService.getCache("audio_cache.dat").getFilePath(REMOTE)), source(audio));
    }
}
